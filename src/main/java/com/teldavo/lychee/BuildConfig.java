package com.teldavo.lychee;

public final class BuildConfig {
    public static final boolean APPLE_SYSTEM_TEST = false;
    public static final String APPLICATION_ID = "com.teldavo.lychee";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String OTA_ALLOWED_DOWNLOAD_HOSTS = "ota-updates.example";
    public static final String OTA_KEY_ID = "hema-ota-2026-01";
    public static final String OTA_MANIFEST_URL = "https://ota-updates.example/api/updates/stable";
    public static final String OTA_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAzT+VJHD71VyUCzn0Dxu7nae6jRIXocLS/JcjQuXdMRVn9tndjsk6LQkjC3RJyD/xf7mRrBTbKiAQCBF5VCgjPrQyqjkjQFxVDl1Q7xHJhRxgxPKTKAQIEeewo5L6vw/riePnQmwjBhl1Ec4tpCEhx2uyZzXxE4ImGtv99aWzmSTWFvdYYsavzZp+QwIq3txe0CNIgakBlXBN7TaRVWiOoDraJtwSIwCHUyKp0EOZmbpACkCHDzLltSQBB+ieA8KHlpnWMRTRc8ow9e28hVW07IR23u9jSKJqIFfMFpkrgpFUjFCkSdw+yXn/13+RWg2noDUD/jr+SMX+cI5U0pOLixziiuXKWiHImAiXV5hbkpeyKaWsLmAS9tIPIUeIujOKBTKICjpUuclcj9iJceFYn5Y7SjksxUUpISJoKMIdAS3ifwWgem8v03fZtx8kVHr8h4rtc45eDwGmhd7Wxb8yym1YLJV4I2b/Um8lM5b2uNC/Snw+y/7xQmlwcgVxf6ydAgMBAAE=";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "0.6.3";
}
