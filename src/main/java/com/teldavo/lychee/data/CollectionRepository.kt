/*
 * Stores collection runs and the product candidates parsed from each page in a local SQLite
 * database, and reads them back. createRun must come first: it inserts the runs row that savePage
 * and finish look up by id. savePage sorts one page's results into verified rows and pending rows
 * inside one transaction, and finish records the final status. Every public method is
 * @Synchronized on the repository, so calls on one instance never interleave. The UNIQUE(run_id,
 * identity, verified) constraint allows at most one verified and one pending row per identity in a
 * run.
 */
package com.teldavo.lychee.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.teldavo.lychee.diagnostic.AppLog
import com.teldavo.lychee.model.ParseResult
import com.teldavo.lychee.model.ProductCandidate
import com.teldavo.lychee.model.ProductRow
import com.teldavo.lychee.model.RunConfig
import com.teldavo.lychee.model.RunInfo
import com.teldavo.lychee.model.SaveResult
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class CollectionRepository(context: Context) {
    /**
     * Uses the application context so the helper keeps no reference to a shorter-lived context.
     */
    private val helper = Store(context.applicationContext)

    @Synchronized
    fun createRun(config: RunConfig): RunInfo {
        // The point is trimmed because savePage and the new-only history lookups match point by
        // exact string equality.
        val run = RunInfo(UUID.randomUUID().toString(), config.point.trim(), now(), "进行中", newOnly = config.newOnly, keywords = config.keywords)
        // insertOrThrow raises on failure instead of returning -1, so a RunInfo is only returned
        // for a row that was stored.
        helper.writableDatabase.insertOrThrow("runs", null, ContentValues().apply {
            put("id", run.id)
            put("point", run.point)
            put("started_at", run.startedAt)
            put("status", run.status)
            put("message", "")
            put("pages", 0)
            put("new_only", if (run.newOnly) 1 else 0)
            put("target_count", config.limit)
            put("budget_seconds", config.budgetSeconds)
            put("max_pages", config.maxPages)
            // runs() splits this text on line breaks and drops blank lines, so an empty keyword is
            // lost and a keyword containing a newline comes back as two.
            put("keywords", config.keywords.joinToString("\n"))
        })
        AppLog.info("Repository", "采集批次已创建 limit=${config.limit}, seconds=${config.budgetSeconds}, maxPages=${config.maxPages}, newOnly=${config.newOnly}")
        return run
    }

    @Synchronized
    fun savePage(run: RunInfo, result: ParseResult, maxNew: Int = Int.MAX_VALUE, incrementPages: Boolean = true): SaveResult {
        // Zero is accepted and is passed on to selectNewForPage as maxNew.
        require(maxNew >= 0) { "新增名额不能为负数" }
        val db = helper.writableDatabase
        var inserted = 0
        var duplicates = 0
        var pending = 0

        // If anything throws before setTransactionSuccessful, including a missing run, every
        // insert, delete and the page increment are rolled back together.
        db.beginTransaction()
        try {
            // The new-only flag and point are read from the stored run row, not from the RunInfo
            // argument.
            val (newOnly, sourcePoint) = db.query(
                "runs", arrayOf("new_only", "point"), "id=?", arrayOf(run.id),
                null, null, null
            ).use {
                check(it.moveToFirst()) { "采集批次不存在" }
                (it.getInt(0) == 1) to it.getString(1)
            }
            val capturedAt = now()
            val allowedProducts = result.products.filter { it.isAllowedFruit() }
            // A product counts as verified only with a price above zero and a blank reason. A
            // price of 0 with a blank reason becomes pending with the default reason below; a
            // price of 12.5 with a non-blank reason becomes pending and keeps its own reason.
            val (verified, rejectedVerified) = allowedProducts.partition {
                it.price?.let { price -> price > BigDecimal.ZERO } == true && it.reason.isBlank()
            }
            val allowedPending = result.pending.filter { it.isAllowedFruit() }
            val rejectedPending = rejectedVerified.map {
                it.copy(reason = it.reason.ifBlank { "价格或商品信息尚未核验" })
            }
            val preparedPending = allowedPending + rejectedPending

            // Already collected: across the whole point in new-only mode, otherwise within this run.
            val selected = selectNewForPage(verified, maxNew) { product ->
                val identity = productIdentity(product)
                // In new-only mode the lookup covers every earlier run at the same point, using
                // the products_history index.
                if (newOnly) {
                    db.exists("point=? AND identity=? AND verified=1", arrayOf(sourcePoint, identity))
                } else {
                    db.exists("run_id=? AND identity=? AND verified=1", arrayOf(run.id, identity))
                }
            }
            duplicates += selected.duplicates
            selected.products.forEach { product ->
                val identity = productIdentity(product)
                // CONFLICT_IGNORE makes the insert return -1 when the unique key already exists,
                // for example the same identity appearing twice on one page.
                val id = db.insertWithOnConflict(
                    "products", null,
                    values(run.id, sourcePoint, capturedAt, identity, product, true),
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                if (id < 0) {
                    duplicates += 1
                } else {
                    inserted += 1
                    // Promoting an identity deletes this run's pending row for it and subtracts
                    // the rows deleted, so pending can be negative. A page that only verifies one
                    // earlier pending item gives inserted 1, pending -1.
                    pending -= db.delete("products", "run_id=? AND identity=? AND verified=0", arrayOf(run.id, identity))
                }
            }

            // Pending items are handled after verified ones, so an identity verified earlier on
            // this page counts as a duplicate here and is not stored.
            preparedPending.forEach { product ->
                val identity = productIdentity(product)
                // This check covers only the current run, even in new-only mode.
                if (db.exists("run_id=? AND identity=? AND verified=1", arrayOf(run.id, identity))) {
                    duplicates += 1
                } else {
                    val id = db.insertWithOnConflict(
                        "products", null,
                        values(run.id, sourcePoint, capturedAt, identity, product, false),
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                    if (id < 0) duplicates += 1 else pending += 1
                }
            }

            // With incrementPages false the rows are saved without counting a page.
            if (incrementPages) db.execSQL("UPDATE runs SET pages=pages+1 WHERE id=?", arrayOf(run.id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        AppLog.info("Repository", "采集记录已提交 inserted=$inserted, duplicates=$duplicates, pending=$pending, pageIncrement=$incrementPages")
        return SaveResult(inserted, duplicates, pending)
    }

    @Synchronized
    fun finish(runId: String, status: String, message: String, pages: Int) {
        // Fails with IllegalArgumentException before touching the database.
        require(status.isNotBlank() && pages >= 0)
        helper.writableDatabase.compileStatement(
            "UPDATE runs SET status=?, message=?, pages=MAX(pages,?) WHERE id=?"
        ).use {
            it.bindString(1, status.take(80))
            it.bindString(2, message.take(2000))
            it.bindLong(3, pages.toLong())
            it.bindString(4, runId)
            // Anything other than exactly one updated row means the id is unknown, and the call
            // throws IllegalStateException.
            check(it.executeUpdateDelete() == 1) { "采集批次不存在" }
        }
        AppLog.info("Repository", "批次状态已保存 pages=$pages")
    }

    @Synchronized
    fun products(runId: String? = null) = readProducts(runId, verified = true)

    @Synchronized
    fun pending(runId: String? = null) = readProducts(runId, verified = false)

    @Synchronized
    fun runs(): List<RunInfo> = helper.readableDatabase.query(
        "runs", null, null, null, null, null, "started_at DESC, rowid DESC"
    ).use { cursor ->
        buildList {
            // Only these columns are read back; the target, budget and page-limit columns written
            // by createRun are not.
            while (cursor.moveToNext()) add(
                RunInfo(
                    cursor.text("id"), cursor.text("point"), cursor.text("started_at"),
                    cursor.text("status"), cursor.text("message"), cursor.number("pages"),
                    cursor.number("new_only") == 1,
                    cursor.text("keywords").lineSequence().filter { it.isNotBlank() }.toList()
                )
            )
        }
    }

    private fun readProducts(runId: String?, verified: Boolean): List<ProductRow> {
        // With runId the filter is "verified=? AND run_id=?" bound as ["1", runId]; without it,
        // just the verified flag.
        val where = "verified=?${if (runId == null) "" else " AND run_id=?"}"
        val args: Array<String> = if (runId == null) arrayOf(if (verified) "1" else "0")
        else arrayOf(if (verified) "1" else "0", runId)
        // id ASC returns rows in insertion order.
        return helper.readableDatabase.query("products", null, where, args, null, null, "id ASC")
            .use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // Price is stored as text. A value that does not parse becomes null
                        // instead of failing the read.
                        val priceAt = cursor.getColumnIndexOrThrow("price")
                        val product = ProductCandidate(
                            name = cursor.text("name"),
                            variety = cursor.text("variety"),
                            spec = cursor.text("spec"),
                            price = if (cursor.isNull(priceAt)) null else cursor.getString(priceAt).toBigDecimalOrNull(),
                            priceType = cursor.text("price_type"),
                            priceUnit = cursor.text("price_unit"),
                            evidence = cursor.text("evidence"),
                            confidence = cursor.getFloat(cursor.getColumnIndexOrThrow("confidence")),
                            reason = cursor.text("reason"),
                            brand = cursor.text("brand"),
                            productName = cursor.text("product_name").ifBlank { cursor.text("name") },
                            netWeightG = cursor.text("net_weight_g").toBigDecimalOrNull(),
                            varietyStatus = cursor.text("variety_status"),
                            origin = cursor.text("origin"),
                            detailStatus = cursor.text("detail_status"),
                            priceObservedAt = cursor.text("price_observed_at"),
                            platform = cursor.text("platform")
                        )
                        // Rows go through the same check as on save, so a stored row that no
                        // longer passes it is skipped and the list can be shorter than the
                        // matching row count.
                        if (product.isAllowedFruit()) {
                            add(
                                ProductRow(
                                    cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                    cursor.text("run_id"), cursor.text("point"),
                                    cursor.text("captured_at"), product
                                )
                            )
                        }
                    }
                }
            }
    }

    /**
     * The limit of "1" stops the query at the first match; the result is true when any row
     * matches.
     */
    private fun SQLiteDatabase.exists(where: String, args: Array<String>) =
        query("products", arrayOf("id"), where, args, null, null, null, "1").use { it.moveToFirst() }

    private fun values(
        runId: String,
        sourcePoint: String,
        capturedAt: String,
        identity: String,
        product: ProductCandidate,
        verified: Boolean
    ) = ContentValues().apply {
        put("run_id", runId)
        put("point", sourcePoint)
        put("captured_at", capturedAt)
        put("identity", identity)
        put("name", product.name)
        put("variety", product.variety)
        put("spec", product.spec)
        // toPlainString writes the decimal without exponent notation, so 1E+1 is stored as "10". A
        // missing price is an explicit NULL, which the nullable column allows.
        product.price?.let { put("price", it.toPlainString()) } ?: putNull("price")
        put("price_type", product.priceType)
        put("price_unit", product.priceUnit)
        // Evidence is filtered before storage, not on read.
        put("evidence", safeEvidence(product.evidence))
        put("confidence", product.confidence)
        put("reason", product.reason)
        put("verified", if (verified) 1 else 0)
        put("brand", product.brand)
        put("product_name", product.productName)
        put("net_weight_g", product.netWeightG?.toPlainString())
        put("variety_status", product.varietyStatus)
        put("origin", product.origin)
        put("detail_status", product.detailStatus)
        put("price_observed_at", product.priceObservedAt)
        put("platform", product.platform)
    }

    private fun ProductCandidate.isAllowedFruit() = allowedFruitRecord(this)

    /**
     * Drops every line that contains one of the listed keywords, or a standalone 11-digit run
     * starting with 1 whose second digit is 3 to 9. The lookarounds stop matches inside longer
     * digit runs, so a 12-digit run keeps its line. The kept lines are then capped at 3000
     * characters.
     */
    private fun safeEvidence(text: String) = text.lineSequence()
        .filterNot { line ->
            line.contains(Regex("配送至|送至|收货地址|收货人|详细地址|当前定位|账号|账户|手机号|手机号码|订单号")) ||
                Regex("(?<![0-9])1[3-9][0-9]{9}(?![0-9])").containsMatchIn(line)
        }
        .joinToString("\n").take(3000)

    /**
     * A NULL column reads as an empty string.
     */
    private fun Cursor.text(name: String) = getString(getColumnIndexOrThrow(name)).orEmpty()
    private fun Cursor.number(name: String) = getInt(getColumnIndexOrThrow(name))
    /**
     * ISO timestamps with offset. runs() orders by this text, which follows time order only while
     * the offsets agree.
     */
    private fun now() = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /**
     * Schema version 2. Raising the number triggers onUpgrade on existing installs.
     */
    private class Store(context: Context) : SQLiteOpenHelper(context, "lychee_collection.db", null, 2) {
        override fun onConfigure(db: SQLiteDatabase) {
            // Turned on for each connection, so every products.run_id must name an existing run.
            db.setForeignKeyConstraintsEnabled(true)
        }

        // Fresh installs get the full version-2 schema here, without going through onUpgrade.
        override fun onCreate(db: SQLiteDatabase) {
            AppLog.info("Repository", "首次创建采集数据库")
            db.execSQL(
                """CREATE TABLE runs (id TEXT PRIMARY KEY NOT NULL, point TEXT NOT NULL, started_at TEXT NOT NULL,
                status TEXT NOT NULL, message TEXT NOT NULL DEFAULT '', pages INTEGER NOT NULL DEFAULT 0,
                new_only INTEGER NOT NULL DEFAULT 0, target_count INTEGER NOT NULL,
                budget_seconds INTEGER NOT NULL, max_pages INTEGER NOT NULL, keywords TEXT NOT NULL DEFAULT '')"""
            )
            // The UNIQUE constraint is what lets the CONFLICT_IGNORE inserts in savePage detect
            // duplicates.
            db.execSQL(
                """CREATE TABLE products (
                id INTEGER PRIMARY KEY AUTOINCREMENT, run_id TEXT NOT NULL REFERENCES runs(id),
                identity TEXT NOT NULL, point TEXT NOT NULL, captured_at TEXT NOT NULL, name TEXT NOT NULL,
                variety TEXT NOT NULL, spec TEXT NOT NULL, price TEXT, price_type TEXT NOT NULL,
                price_unit TEXT NOT NULL, evidence TEXT NOT NULL, confidence REAL NOT NULL,
                reason TEXT NOT NULL, verified INTEGER NOT NULL CHECK(verified IN (0,1)),
                brand TEXT NOT NULL DEFAULT '', product_name TEXT NOT NULL DEFAULT '',
                net_weight_g TEXT, variety_status TEXT NOT NULL DEFAULT '',
                origin TEXT NOT NULL DEFAULT '', detail_status TEXT NOT NULL DEFAULT '',
                price_observed_at TEXT NOT NULL DEFAULT '', platform TEXT NOT NULL DEFAULT '小象',
                UNIQUE(run_id, identity, verified))"""
            )
            // Serves the new-only point-and-identity lookups; the second index serves reads and
            // checks by run.
            db.execSQL("CREATE INDEX products_history ON products(point, identity, verified)")
            db.execSQL("CREATE INDEX products_run ON products(run_id, verified)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            AppLog.info("Repository", "升级采集数据库 from=$oldVersion, to=$newVersion")
            // Version 1 databases gain the newer columns with defaults, so existing rows satisfy
            // NOT NULL.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE runs ADD COLUMN keywords TEXT NOT NULL DEFAULT ''")
                listOf("brand", "product_name", "variety_status", "origin", "detail_status", "price_observed_at")
                    .forEach { db.execSQL("ALTER TABLE products ADD COLUMN $it TEXT NOT NULL DEFAULT ''") }
                db.execSQL("ALTER TABLE products ADD COLUMN net_weight_g TEXT")
                db.execSQL("ALTER TABLE products ADD COLUMN platform TEXT NOT NULL DEFAULT '小象'")
                // Old rows have no product_name, so name is copied in to match what readProducts
                // would show.
                db.execSQL("UPDATE products SET product_name=name")
            }
        }

    }
}
