package com.calrator.ocrlibrary;

public final class R {
    private R() {
    }
}
