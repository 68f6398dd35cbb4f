package com.teldavo.lychee.data

import androidx.test.core.app.ApplicationProvider
import com.teldavo.lychee.model.ParseResult
import com.teldavo.lychee.model.ProductCandidate
import com.teldavo.lychee.model.RunConfig
import com.teldavo.lychee.model.SaveResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionRepositoryTest {
    private val repository = CollectionRepository(ApplicationProvider.getApplicationContext())

    private fun lychee(name: String, price: String, spec: String = "500g") =
        ProductCandidate(name, "妃子笑", spec, price.toBigDecimal(), evidence = "$name ¥$price")

    @Test
    fun savePageSelectsAtMostMaxNewAndCountsCollectedAndRepeatedProductsAsDuplicates() {
        val run = repository.createRun(RunConfig(point = "测试站"))
        val a = lychee("妃子笑荔枝", "12.50")
        // Same platform, title and spec at another price: the same product.
        val page = ParseResult(listOf(a, a.copy(price = "13.00".toBigDecimal()), lychee("桂味荔枝", "20"), lychee("妃子笑荔枝", "30", "1kg")), emptyList())

        // With maxNew 1 only a is new, its repriced copy counts as a duplicate, and the other two
        // wait.
        assertEquals(SaveResult(1, 1, 0), repository.savePage(run, page, maxNew = 1))
        // With maxNew 0 nothing is saved, and a and its copy are both duplicates now.
        assertEquals(SaveResult(0, 2, 0), repository.savePage(run, page, maxNew = 0))
        // With no cap the remaining two are saved; the 1kg spec is a different product from the
        // 500g one.
        assertEquals(SaveResult(2, 2, 0), repository.savePage(run, page))
        // The first price seen is kept: 12.50, not 13.00.
        assertEquals(listOf("12.50", "20", "30"), repository.products(run.id).map { it.product.price!!.toPlainString() })
        // Every savePage call counts as a page, even one that saves nothing.
        assertEquals(3, repository.runs().single().pages)
    }
}
