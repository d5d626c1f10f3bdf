/*
 * Shows one picture full screen in a dialog, loaded by Glide from the URL passed in the arguments
 * under "pic_url", with a close button that dismisses it. onCreateView inflates the layout, reads
 * the URL, starts both image loads and wires the close click in that order, because loadPicture
 * needs picUrl to be set first. The window has no title, fills the screen and is marked secure,
 * which keeps its content out of screenshots and non-secure displays. show and dismiss both
 * swallow exceptions, so a call that fails, such as one made after the state is saved, is silently
 * dropped.
 */
package com.cysavo.smeeth.ui.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding3.view.clicks
import com.cysavo.smeeth.R
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class PictureDialogFragment : DialogFragment() {

    /**
     * Empty until readArguments runs, and stays empty when the argument is absent.
     */
    private var picUrl = ""
    private var rootView: View? = null
    /**
     * The same spinner drawable serves as the placeholder while loading and as the fallback on
     * failure.
     */
    private val requestOptions = RequestOptions()
            .placeholder(R.drawable.downloading_circle)
            .error(R.drawable.downloading_circle)

    private val clickObserver = Consumer<Any> {
        dismiss()
    }

    private fun loadPicture(view: View) {
        Glide.with(view).load(R.drawable.close_white).into(view.findViewById<ImageView>(R.id.ivDfpClose))
        Glide.with(view).load(picUrl)
            .apply(requestOptions)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(view.findViewById<ImageView>(R.id.ivDfpPicture))
    }

    /**
     * Throttling keeps only the first click in each one-second window, so rapid taps call dismiss
     * once; the annotation silences the warning about the Disposable that subscribe returns and
     * that is discarded here.
     */
    @SuppressLint("CheckResult")
    private fun bindCloseClick(view: View) {
        view.findViewById<ImageView>(R.id.ivDfpClose)
            .clicks()
            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
            .subscribe(clickObserver)
    }

    private fun readArguments() {
        arguments?.let {
            picUrl = it.getString("pic_url", "")
        }
    }

    override fun dismiss() {
        try { super.dismiss() } catch (ignore: Exception) { }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // fails fast when the host is not an activity
        context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle must run before the dialog is created, so it is called ahead of super.onCreate.
        setStyle(STYLE_NORMAL, R.style.SmeethDialogFragment)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window: Window? = dialog.window

        window?.requestFeature(Window.FEATURE_NO_TITLE)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)

        window?.setFlags(WindowManager.
            LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.dialogfragment_full_picture, container)
        readArguments()
        rootView?.let { loadPicture(it) }
        rootView?.let { bindCloseClick(it) }
        return rootView
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: Exception) {
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }
}
