/*
 * Plays one tutorial slide's looping video and moves a progress bar under it. The player is built
 * in onStart and released in onStop, while the drawing surface follows the TextureView's own
 * callbacks, so either can come first and each attaches to the other when it appears. Progress
 * runs as a self-rescheduling main-thread runnable, which needs both a player and a configurer
 * tick. Any failure to create or play the video hides the video and the bar and shows the error
 * view.
 */
package com.evtatec.calculator.tutorial

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.evtatec.calculator.IMediaPlayerConfigurer

/**
 * One tutorial slide: a title, a body and a looping video with its progress below. When the video
 * can't be played, an error message takes its place.
 */
class TutorialSlideFragment : Fragment(), TextureView.SurfaceTextureListener {

    /**
     * What one slide shows.
     */
    class PageData(@StringRes val title: Int, @StringRes val body: Int, @RawRes val video: Int)

    companion object {
        private const val POSITION_KEY = "POSITION_KEY"

        /**
         * The slides, in display order.
         */
        @JvmField
        val PAGES_DATA = arrayOf(
            PageData(R.string.tutorial_calculate_title, R.string.tutorial_calculate_body, R.raw.tutorial_calculate_video),
            PageData(R.string.tutorial_edit_title, R.string.tutorial_edit_body, R.raw.tutorial_edit_video),
            PageData(R.string.tutorial_extend_title, R.string.tutorial_extend_body, R.raw.tutorial_extend_video),
            PageData(R.string.tutorial_mix_title, R.string.tutorial_mix_body, R.raw.tutorial_mix_video),
            PageData(R.string.tutorial_solve_title, R.string.tutorial_solve_body, R.raw.tutorial_solve_video)
        )

        @JvmStatic
        fun newInstance(position: Int): TutorialSlideFragment = TutorialSlideFragment().apply {
            // The slide index is stored in the arguments rather than a field so that it survives
            // the fragment being recreated.
            arguments = Bundle().apply { putInt(POSITION_KEY, position) }
        }
    }

    private var mediaPlayerConfigurer: IMediaPlayerConfigurer? = null
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    private var videoView: TextureView? = null
    private var progressBar: ProgressBar? = null
    private var errorMessage: View? = null
    private val progressHandler = Handler(Looper.getMainLooper())
    private val progressUpdater = Runnable { updateProgress() }

    /**
     * Read again on every use. The stored position must be an index into PAGES_DATA, or the lookup
     * throws.
     */
    private val pageData: PageData
        get() = PAGES_DATA[requireArguments().getInt(POSITION_KEY)]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tutorial_slide_fragment, container, false)
        view.findViewById<TextView>(R.id.tutorial_title).setText(pageData.title)
        view.findViewById<TextView>(R.id.tutorial_body).setText(pageData.body)
        videoView = view.findViewById<TextureView>(R.id.tutorial_video).also { it.surfaceTextureListener = this }
        progressBar = view.findViewById(R.id.tutorial_video_progress)
        errorMessage = view.findViewById(R.id.tutorial_video_error_message)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Prepared synchronously; null when the video can't be read or decoded.
        val player = MediaPlayer.create(requireContext(), pageData.video)
        // The visibility is set before the early return, so a missing player shows the error view
        // at once.
        setVideoAvailable(player != null)
        player ?: return
        player.isLooping = true
        player.setOnErrorListener { _, _, _ ->
            releasePlayer()
            setVideoAvailable(false)
            true
        }
        // The video keeps its aspect ratio at the height the layout gives it.
        videoView?.let {
            if (player.videoHeight > 0) {
                // Int arithmetic, multiplying before dividing: a height of 300 with a 1280x720
                // video gives 300*1280/720 = 533.
                it.layoutParams = it.layoutParams.apply { width = height * player.videoWidth / player.videoHeight }
            }
        }
        // The surface may already exist when the view was shown before onStart. Otherwise
        // onSurfaceTextureAvailable attaches it later.
        surface?.let { player.setSurface(it) }
        player.start()
        mediaPlayer = player
        scheduleProgressUpdate()
    }

    override fun onStop() {
        // Releasing here also stops the progress runnable, so nothing touches the player while the
        // fragment is stopped.
        releasePlayer()
        super.onStop()
    }

    override fun onDestroyView() {
        // The listener is removed before the view references are dropped, so no surface callback
        // reaches this fragment after its view is gone.
        videoView?.surfaceTextureListener = null
        surface?.release()
        surface = null
        videoView = null
        progressBar = null
        errorMessage = null
        super.onDestroyView()
    }

    /**
     * The progress is updated every configurer tick; without a configurer it is not updated.
     */
    fun setMediaPlayerConfigurer(configurer: IMediaPlayerConfigurer?) {
        mediaPlayerConfigurer = configurer
        // Any pending tick is removed before a new one is scheduled, so repeated calls never run
        // two progress chains at once.
        progressHandler.removeCallbacks(progressUpdater)
        scheduleProgressUpdate()
    }

    /**
     * Plays the video again from its start. Does nothing while the slide has no video playing.
     */
    fun restartVideo() {
        mediaPlayer?.let {
            it.seekTo(0)
            it.start()
            // The bar is reset at once instead of waiting for the next tick.
            progressBar?.progress = 0
        }
    }

    private fun scheduleProgressUpdate() {
        // Both a tick and a player are needed. If either is missing the chain stops, until onStart
        // or setMediaPlayerConfigurer starts it again.
        val tick = mediaPlayerConfigurer?.progressAnimationTick ?: return
        if (mediaPlayer != null) {
            progressHandler.postDelayed(progressUpdater, tick)
        }
    }

    private fun updateProgress() {
        val player = mediaPlayer ?: return
        progressBar?.let {
            if (player.duration > 0) {
                // The product is taken as a Long, because max times position can pass the Int
                // range. With max 1000, position 1500 ms and duration 6000 ms, the bar shows 250.
                it.progress = (it.max.toLong() * player.currentPosition / player.duration).toInt()
            }
        }
        scheduleProgressUpdate()
    }

    private fun releasePlayer() {
        // Callbacks are removed first, so no queued update runs on a released player.
        progressHandler.removeCallbacks(progressUpdater)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun setVideoAvailable(available: Boolean) {
        videoView?.visibility = if (available) View.VISIBLE else View.GONE
        progressBar?.visibility = if (available) View.VISIBLE else View.GONE
        // The error view is always the opposite of the video and its bar.
        errorMessage?.visibility = if (available) View.GONE else View.VISIBLE
    }

    // TextureView.SurfaceTextureListener: the video is drawn once the view's surface exists.

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // The new surface is kept for a player created later, and handed to the current one if it
        // is playing.
        surface = Surface(surfaceTexture).also { mediaPlayer?.setSurface(it) }
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // The player is detached before the surface is released, so it never renders into a freed
        // surface. Returning true lets the TextureView release its texture.
        mediaPlayer?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
}
