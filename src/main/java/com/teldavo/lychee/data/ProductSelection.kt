package com.teldavo.lychee.data

import com.teldavo.lychee.model.HemaProductParser
import com.teldavo.lychee.model.LycheeParser
import com.teldavo.lychee.model.ProductCandidate
import java.text.Normalizer

/**
 * The verified products of one page chosen for saving, and how many were skipped as duplicates.
 */
internal data class NewProductSelection(
    val products: List<ProductCandidate>,
    val duplicates: Int
)

/**
 * Walks the page in order. A product already collected, or repeated earlier on the same page,
 * counts as a duplicate; the others are selected until maxNew are taken.
 */
internal fun selectNewForPage(
    verified: List<ProductCandidate>,
    maxNew: Int,
    alreadyCollected: (ProductCandidate) -> Boolean
): NewProductSelection {
    val seen = mutableSetOf<String>()
    val products = mutableListOf<ProductCandidate>()
    var duplicates = 0
    /**
     * The identity is added to seen before alreadyCollected is checked, so a product already
     * collected still marks its identity and every later copy on the page counts as a duplicate
     * too.
     */
    verified.forEach { product ->
        if (!seen.add(productIdentity(product)) || alreadyCollected(product)) {
            duplicates += 1
        } else if (products.size < maxNew) {
            // Past maxNew, new products are dropped without counting as duplicates.
            products.add(product)
        }
    }
    return NewProductSelection(products, duplicates)
}

/**
 * Platform, original title and spec. Price and detail fields are not part of a product's
 * identity; width forms, letter case and whitespace are not a substantive change.
 */
internal fun productIdentity(product: ProductCandidate): String =
    listOf(product.platform, product.name, product.spec).joinToString("\n") {
        // Every field drops whitespace, so the "\n" joiner can't occur inside a field and shift
        // text between fields; for example, "５００ G" becomes "500g".
        Normalizer.normalize(it, Normalizer.Form.NFKC).filterNot(Char::isWhitespace).lowercase()
    }

/**
 * 小象 records keep the lychee parser's rule; other platforms' records must be fresh fruit by title.
 */
internal fun allowedFruitRecord(product: ProductCandidate): Boolean =
    if (product.platform == "小象") {
        LycheeParser.isFruitRecord(product.name, product.evidence)
    } else {
        HemaProductParser.isFreshFruit(product.name)
    }
