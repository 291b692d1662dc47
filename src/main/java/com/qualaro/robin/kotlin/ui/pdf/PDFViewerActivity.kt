/*
 * Displays a PDF whose URL arrives as the "pdfUrl" intent extra. onCreate publishes its PDFView in
 * the shared AppConfig.pdfView slot, shows a progress overlay and starts a PdfLoadTask with this
 * activity as listener. The task reports back through hideProgressWheel, which removes the
 * overlay.
 */
package com.qualaro.robin.kotlin.ui.pdf

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.qualaro.robin.R
import com.qualaro.utils.PdfLoadTask
import com.qualaro.utils.StoreUiHelper
import app.core.model.AppConfig
import java.io.InputStream

class PDFViewerActivity : AppCompatActivity(), PdfLoadTask.Listener {
    private var progressWheelLayout: FrameLayout? = null
    private var pdfUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)
        AppConfig.pdfView = findViewById<PDFView>(R.id.pdfView)
        progressWheelLayout = findViewById(R.id.progress_wheel_layout)
        progressWheelLayout?.visibility = View.VISIBLE
        StoreUiHelper.setupToolbar(this, getString(R.string.toolbar_title_pdf_viewer))
        pdfUrl = intent.getStringExtra("pdfUrl")
        val pdfWebView: AsyncTask<String, Void, InputStream> = PdfLoadTask(this)
        try {
            pdfWebView.execute(pdfUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun hideProgressWheel() {
        progressWheelLayout?.visibility = View.GONE
    }

    override fun onDestroy() {
        // The identity check clears the shared slot only if it still holds this activity's view,
        // so a view set by a newer instance stays in place.
        if (AppConfig.pdfView === findViewById<PDFView>(R.id.pdfView)) {
            AppConfig.pdfView = null
        }
        super.onDestroy()
    }
}
