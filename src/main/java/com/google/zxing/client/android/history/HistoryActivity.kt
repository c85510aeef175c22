/*
 * Reads the full history once, on creation, into one list that backs both the adapter and the
 * click handler. A clicked position therefore indexes the same item that was drawn. Each row puts
 * the product name first when one is known.
 */
package com.google.zxing.client.android.history

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.syvanex.scanner.R

/**
 * Lists past scans, newest first. Picking one returns it to the scanner (RESULT_OK, with the code
 * and its format), which searches it again.
 */
class HistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        val items = HistoryManager(this).buildHistoryItems()
        val listView = findViewById<ListView>(R.id.historyList)
        // Shown in place of the list while the history is empty.
        listView.emptyView = findViewById(R.id.historyEmpty)
        // text1 is given so the base adapter has a text view to fill; getView then overwrites both
        // lines.
        listView.adapter = object : ArrayAdapter<HistoryItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val item = getItem(position)!!
                // Example: details "" with text "0123" and format "UPC_A" gives the title "0123"
                // and the subtitle "UPC_A". Details "Milk" gives the title "Milk" and the subtitle
                // "0123 (UPC_A)".
                view.findViewById<TextView>(android.R.id.text1).text = item.details.ifEmpty { item.text }
                view.findViewById<TextView>(android.R.id.text2).text =
                    if (item.details.isEmpty()) item.format else "${item.text} (${item.format})"
                return view
            }
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = items[position]
            // CaptureActivity reads these two extras back in onActivityResult.
            setResult(RESULT_OK, Intent()
                .putExtra(EXTRA_CODE, item.text)
                .putExtra(EXTRA_FORMAT, item.format))
            finish()
        }
    }

    companion object {
        const val EXTRA_CODE = "history_code"
        const val EXTRA_FORMAT = "history_format"
    }
}
