/*
 * Turns one collection run and its valid and pending product rows into four sheets and streams
 * them to the output through XlsxWriter.write. The sheets are a formatted display of valid
 * products, an evidence sheet listing valid then pending rows, a run summary, and field notes.
 * displayRow builds the display cells with number formats and spreadsheet date serials. row builds
 * raw evidence cells, including a line-filtered copy of the evidence text. Times are shifted to
 * UTC+8, and any time that cannot be parsed falls back to its original text.
 */
package com.teldavo.lychee.export

import com.teldavo.lychee.model.ProductRow
import com.teldavo.lychee.model.RunInfo
import java.io.OutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object CollectionExport {
    const val MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    fun write(
        output: OutputStream,
        run: RunInfo,
        products: List<ProductRow>,
        pending: List<ProductRow>,
    ) {
        // Throws IllegalArgumentException before any sheet is built, so rows from another run
        // never reach the output stream.
        require(products.all { it.runId == run.id } && pending.all { it.runId == run.id }) {
            "导出记录必须属于所选批次"
        }
        // Label–description pairs for the notes sheet, written in list order; only some rows carry
        // a label here.
        val noteRows =
            listOf(
                "" to "",
                "" to "仅移除已核实的标题品牌前缀和末尾规格；原始标题另列保留。",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "页面实际计价包装，如 /袋、/份、/包；与净重共同阅读，不折算每500克价格。",
                "" to "盒马任务读取首页当前配送位置和配送站，整轮查询前后复核；中途停止时复核未完成会写入任务说明。旧批次仍保留原来的采集点标签。",
                "" to "本地采集任务唯一标识；盒马按平台、原始标题和规格去重，价格及详情补充信息不属于商品身份。旧批次保留原身份规则。",
                "" to "核实详情主标题后读取报价时的手机系统时间，带时区。",
                "" to "本地数据库保存时间，带时区。",
                "" to "商品文字来自无障碍节点或 OCR；没有来源元数据时显示“页面文字（来源未注明）”。",
                "商品文字依据" to "保存选中商品的标题、属性和报价原文，过滤地址、账号与手机号线索。详情图片只读取限定屏数，范围另列说明。",
                "" to "待核验记录不计入有效采集数量，也不用于全历史有效商品查重。",
                "" to "仅采新商品时，跳过同一采集点的历史有效商品；关闭时保留新批次的价格观测。商品标题或规格发生实质变化时视为不同身份。",
            )
        // The second element is already a Cell, so counts stay numeric via number() while free
        // text stays text.
        val summary =
            listOf(
                "" to Cell.Text(run.id),
                "" to Cell.Text(run.point),
                "" to Cell.Text(run.startedAt),
                "" to Cell.Text(run.keywords.joinToString("")),
                "" to Cell.Text(run.status),
                "" to Cell.Text(run.message), "已处理页面数" to number(run.pages),
                "" to number(products.size), "" to number(pending.size),
                "" to Cell.Text(if (run.newOnly) "" else ""),
            )
        // Only the first valid product supplies the platform for the title; with no products it is
        // null and the title falls back on whether keywords exist.
        val p = products.firstOrNull()
        val sheets = buildList {
            // Display sheet: each valid product gives seven cells from displayRow, matching the
            // seven headers and widths, with the first two columns frozen; the footnote is set
            // only when there are no valid products.
            add(
                Sheet(
                    name = "",
                    headers = listOf(
                        "", "", "", "", "",
                        "", "",
                    ),
                    rows = products.map(::displayRow),
                    title = (p?.product?.platform ?: if (run.keywords.isNotEmpty()) "" else "") +
                        run.keywords.joinToString(""),
                    context =
                        listOf(
                            "${run.point}",
                            "${shortTime(run.startedAt)}（北京时间）。",
                            "${products.size}${pending.size}${run.pages}${run.status}${when { run.message.contains("后复核未完成") -> "配送站后复核未完成，详见任务汇总。"; run.message.contains("") -> "本次为部分采集。"; setOf("", "").contains(run.status) -> ""; else -> "本次为部分采集。"}}",
                        ),
                    widths = listOf(21.25, 36.25, 20.0, 13.75, 16.875, 18.0, 27.5),
                    freezeColumns = 2,
                    footnote = if (products.isEmpty()) "本批次尚无有效商品。" else "",
                ),
            )
            // Evidence sheet: valid rows come first, then pending ones, each prefixed by one
            // marker cell; that cell plus row's 19 cells gives 20 columns, matching one header
            // plus evidenceHeaders and the 20 widths.
            add(
                Sheet(
                    name = "",
                    headers = listOf("") + evidenceHeaders,
                    rows =
                        products.map { listOf(Cell.Text("")) + row(it) } +
                            pending.map { listOf(Cell.Text("")) + row(it) },
                    title = "",
                    context = listOf("${run.id}", "${run.point}", ""),
                    widths =
                        listOf(
                            14.0, 22.0, 36.0, 22.0, 25.0, 15.0, 18.0, 17.0, 20.0,
                            30.0, 40.0, 12.0, 42.0, 22.0, 48.0, 42.0, 30.0, 38.0, 65.0, 45.0,
                        ),
                    freezeColumns = 2,
                    rowHeight = 52.0, fitRows = true,
                ),
            )
            add(
                Sheet(
                    name = "", headers = listOf("", ""),
                    rows = summary.map { listOf(Cell.Text(it.first), it.second) },
                    title = "",
                    widths = listOf(28.0, 100.0),
                    rowHeight = 32.0, fitRows = true,
                ),
            )
            add(
                Sheet(
                    name = "", headers = listOf("", ""),
                    rows = noteRows.map { listOf(Cell.Text(it.first), Cell.Text(it.second)) },
                    title = "导出字段说明",
                    widths = listOf(28.0, 100.0),
                    rowHeight = 38.0, fitRows = true,
                ),
            )
        }
        // Sheets reach the writer in the order they were added above.
        XlsxWriter.write(output, sheets)
    }

    private fun displayRow(row: ProductRow): List<Cell> {
        val product = row.product
        // Embedded double quotes are doubled because the unit is placed inside a quoted literal in
        // the price number format below.
        val priceUnit =
            product.priceUnit.trimStart(*charArrayOf())
                .replace("\"", "\"\"")
        return listOf(
            Cell.Text(product.brand.ifBlank { "" }),
            Cell.Text(product.productName),
            Cell.Text(product.variety.ifBlank { "" }),
            product.netWeightG?.let {
                // The format depends on whether the weight has fractional digits: 500.00 strips to
                // 5E+2 with scale -2, taking the first branch, while 12.5 has scale 1 and takes
                // the second.
                Cell.Number(
                    it,
                    if (it.stripTrailingZeros().scale() <= 0) "" else "",
                )
            } ?: Cell.Text(""),
            product.price?.let {
                // The unit is appended as a quoted format suffix only when it is non-blank, so the
                // cell keeps a numeric value for sorting and sums.
                Cell.Number(
                    it,
                    "" + if (priceUnit.isBlank()) "" else "\"/$priceUnit\"",
                )
            } ?: Cell.Text(""),
            Cell.Text(product.origin.ifBlank { "" }),
            excelTime(product.priceObservedAt),
        )
    }

    /**
     * Parses an ISO offset timestamp and re-expresses it at +08:00. For example, 16:30:00Z becomes
     * 00:30:00 on the next day. Any parse failure returns the input unchanged.
     */
    private fun shortTime(value: String): String =
        runCatching {
            OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.ofHours(8))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        }.getOrElse { value }

    /**
     * Produces a spreadsheet date serial so the cell sorts and filters as a real date-time; blank
     * or unparseable input becomes a text cell instead.
     */
    private fun excelTime(value: String): Cell =
        runCatching {
            val local =
                OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.ofHours(8))
                    .toLocalDateTime()
            // Whole days are counted from 1899-12-30, the epoch that makes day counts line up with
            // the spreadsheet 1900 date system for modern dates.
            val days =
                ChronoUnit.DAYS.between(
                    LocalDate.of(1899, 12, 30), local.toLocalDate(),
                )
            // Time of day is added as a fraction of 86,400 seconds rounded to 12 places; for
            // example, 12:00:00 adds 43200/86400 = 0.5.
            Cell.Number(
                BigDecimal(days).add(
                    BigDecimal(local.toLocalTime().toSecondOfDay())
                        .divide(BigDecimal(86_400), 12, RoundingMode.HALF_UP),
                ),
                "yyyy-mm-dd hh:mm:ss",
            )
        }.getOrElse { Cell.Text(value.ifBlank { "" }) }

    /**
     * Unlike displayRow, this keeps stored values nearly as they are (times as text, numbers via
     * the single-argument Cell.Number) for auditing.
     */
    private fun row(row: ProductRow): List<Cell> {
        val product = row.product
        val detailLabel = Regex("")
        // The first match in the evidence text, if any, supplies a comma-separated scope; each
        // token is mapped to a display label, and unrecognised tokens pass through as they are.
        val evidenceDetail = detailLabel.find(product.evidence)
        val detailGroup = evidenceDetail?.groupValues
        val scopeText = detailGroup?.get(1)
        val detailScope = scopeText?.split(',')?.joinToString("") {
            when (it.lowercase()) {
                "node" -> ""
                "" -> ""
                else -> it
            }
        }
        // The priority is a parsed, non-blank scope first, then a platform-specific description,
        // then the generic unattributed-page-text label.
        val detailSource = when {
            !detailScope.isNullOrBlank() -> detailScope
            product.platform == "" ->
                "" + if (product.evidence.contains("")) "" else ""
            else -> "页面文字（来源未注明）"
        }
        // Drops every evidence line that mentions address, recipient, location, account, phone or
        // order cues. It also drops lines holding an 11-digit number starting 13–19 that is not
        // part of a longer digit run.
        val safeEvidence = product.evidence.lineSequence()
            .filterNot { it.contains(Regex("配送至|送至|收货地址|收货人|详细地址|当前定位|账号|账户|手机号|手机号码|订单号|(?<![0-9])1[3-9][0-9]{9}(?![0-9])")) }
            .joinToString("\n")
        return listOf(
            Cell.Text(product.brand),
            Cell.Text(product.productName),
            Cell.Text(product.variety),
            Cell.Text(product.varietyStatus),
            product.netWeightG?.let(Cell::Number) ?: Cell.Text(""),
            product.price?.let(Cell::Number) ?: Cell.Text(""),
            Cell.Text(product.priceUnit.takeIf(String::isNotBlank)?.let { "/${it.trimStart(*charArrayOf())}" } ?: ""),
            Cell.Text(product.origin),
            Cell.Text(product.priceObservedAt),
            Cell.Text(row.point),
            Cell.Text(product.platform),
            Cell.Text(product.name),
            Cell.Text(product.spec),
            Cell.Text(product.detailStatus),
            Cell.Text(row.runId),
            Cell.Text(row.capturedAt),
            Cell.Text(detailSource),
            Cell.Text(safeEvidence),
            Cell.Text(product.reason),
        )
    }

    /**
     * Nineteen headers, one per cell that row returns, in the same order.
     */
    private val evidenceHeaders =
        listOf(
            "", "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
        )

    /**
     * Integer counts become numeric cells with a no-decimals format, so they stay summable.
     */
    private fun number(value: Int): Cell = Cell.Number(value.toBigDecimal(), "0")
}
