/*
 * Binds a list of Light records into RecyclerView rows that all come from one layout. The row's
 * position, not its data, picks one of three setups: position 0 shows an editable colour wheel
 * with a brightness slider, position 1 a read-only coloured ring titled with the item's custom
 * name, and position 2 a read-only party-mode ring. onBindViewHolder sets visibility and colours,
 * then rebuilds the slider's bar and thumb drawables through updateBrightnessColor and
 * updateBrightnessThumb, and marks the current timer choice through updateDurationUI. User actions
 * leave only through the three constructor callbacks, and update swaps the list contents and lets
 * DiffUtil send the row changes.
 */
package com.zenvavan.android.adapters

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.miredor.colorwheel.utils.setColorAlpha
import com.zenvavan.android.R
import com.zenvavan.android.santilib.model.Light
import com.zenvavan.android.utils.CircularSeekBar
import com.zenvavan.android.utils.CustomColorPicker

/**
 * onClick receives the row view, the bound position and the id of the clicked child, so one
 * callback serves the heading and all five duration buttons. fromLightSelector only changes the
 * heading text of position 0. items is the caller's own ArrayList, and update rewrites it in
 * place.
 */
class LightAdapter(
    private val items: ArrayList<Light>, private val context: Context,
    private val onClick: (View, Int, Int) -> Unit,
    private val onLightChange: (Int) -> Unit,
    private val onBrightnessChange: (Int) -> Unit,
    private val fromLightSelector: Boolean = false
) : RecyclerView.Adapter<LightAdapter.ViewHolder>() {

    /**
     * Holds only the root view; every child is found again with findViewById on each bind and
     * inside each listener.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = items.size

    /**
     * There is one view type, so a holder made for any position can be recycled into any other,
     * and binding must reset whatever it toggles.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_light, parent, false)

        return ViewHolder(view)
    }

    /**
     * Every branch sets the visibility of the heading icon, the colour picker, both rings, the
     * brightness controller and the timer container, because a recycled row may still carry
     * another position's settings. Positions above 2 match no branch and get only the timer and
     * listener setup below.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "[LOG_LIGHT] onBindViewHolder(position: $position)")

        when (position) {
            0 -> {
                if (!fromLightSelector)
                    holder.view.findViewById<TextView>(R.id.tv_itemLight_headingText)
                            .text = context.resources.getString(R.string.current_color)
                else
                    holder.view.findViewById<TextView>(R.id.tv_itemLight_headingText)
                            .text = context.resources.getString(R.string.choose_a_color)
                holder.view.findViewById<ImageView>(R.id.iv_itemLight_headingIcon).visibility = GONE
                holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker).visibility = VISIBLE
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).visibility = GONE
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheelPartyMode).visibility = GONE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_brightnessController).visibility = VISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE

                val sb = holder.view.findViewById<SeekBar>(R.id.sb_itemLight_brightnessController_progress)
                // SeekBar clamps the stored brightness into 0..max before showing it.
                sb.progress = items[position].brightness
                Log.d(TAG, "[LOG_LIGHT] position: $position, brightness: ${items[position].brightness}, r: ${(items[position].color shr 16) and 0xff}, g: ${(items[position].color shr 8) and 0xff}, b: ${(items[position].color shr 0) and 0xff},")

                holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker).hideRainbowThumb()
                // Only the red, green and blue bytes are tested; alpha is ignored. For example,
                // 0xFF000000 and 0 both take the rainbow path, while 0x0000FF00 has green 255 and
                // takes the else path.
                if ((items[position].color shr 16) and 0xff == 0 && (items[position].color shr 8) and 0xff == 0 && (items[position].color shr 0) and 0xff == 0) {
                    Log.e(TAG, "[LOG_LIGHT] red, green and blue are 0, so rainbow thumb needs to be shown")
                    holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker).showRainbowThumb()
                    // With no single hue to show, the bar fades from transparent white to opaque
                    // white.
                    updateBrightnessColor(holder.view, setColorAlpha(Color.WHITE, 0), setColorAlpha(Color.WHITE, 255))
                    // With the flag set, updateBrightnessThumb paints the thumb with
                    // RAINBOW_COLORS rather than the colours passed here.
                    updateBrightnessThumb(
                        holder.view,
                        setColorAlpha(
                            holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker)
                                .getRgb(), 0),
                        setColorAlpha(
                            holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker)
                                .getRgb(), 255),
                        true
                    )
                    holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_off)
                            .setImageResource(R.drawable.ic_light_off_icon_party)
                    holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_on)
                            .setImageResource(R.drawable.ic_light_on_icon_party)
                    // The tint is cleared because a recycled row may still hold the item colour
                    // set in the else branch, and the party icons are meant to show their own
                    // colours.
                    holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_off)
                            .clearColorFilter()
                    holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_on)
                            .clearColorFilter()
                } else {
                    // The stored colour goes into the picker first, and the bar and thumb are then
                    // built from what the picker reports through getRgb.
                    holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker)
                            .setRgb(items[position].color)
                    updateBrightnessColor(
                        holder.view,
                        setColorAlpha(
                            holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker)
                                .getRgb(), 0),
                        setColorAlpha(
                            holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker)
                                .getRgb(), 255)
                    )
                    updateBrightnessThumb(
                        holder.view,
                        setColorAlpha(
                            holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker)
                                .getRgb(), 0),
                        setColorAlpha(
                            holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker)
                                .getRgb(), 255)
                    )
                    holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_off)
                            .setImageResource(R.drawable.ic_light_off)
                    holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_on)
                            .setImageResource(R.drawable.ic_light_on)
                    // Both brightness icons are tinted with the item's colour, the same tint the
                    // colour listener applies when the wheel moves.
                    holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_off)
                            .setColorFilter(items[position].color)
                    holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_on)
                            .setColorFilter(items[position].color)
                }

                // Position the brightness text after a short delay, once the seek bar has been laid out.
                Handler().postDelayed({
                    // The text is placed from seekBar.width, which is still 0 before layout. The
                    // lambda reads sb.progress when it runs, so a change made within the 300 ms is
                    // what gets shown.
                    updateBrightnessText(holder.view, holder.view.findViewById(R.id.sb_itemLight_brightnessController_progress), sb.progress)
                }, 300)

                // Animate light ring (if needed).
                if (items[position].animate) {
                    // mRotateAnimator keeps only the most recently loaded animator; positions 0
                    // and 2 both overwrite it.
                    mRotateAnimator = AnimatorInflater.loadAnimator(context, R.animator.rotate_light_ring)
                    mRotateAnimator?.apply {
                        setTarget(holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker))
                        start()

                        // Make sure the animation starts only the first time.
                        items[position].animate = false
                    }
                }
            }
            // The ring is made read-only by disabling touch, and all four of its colour properties
            // take the item colour. The brightness controller is INVISIBLE rather than GONE, so it
            // still takes up space and the row keeps its height.
            1 -> {
                holder.view.findViewById<TextView>(R.id.tv_itemLight_headingText)
                    .text = items[position].customColorName
                holder.view.findViewById<ImageView>(R.id.iv_itemLight_headingIcon).visibility = VISIBLE
                holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker).visibility = GONE
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).visibility = VISIBLE
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).setTouchEnabled(false)
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).circleColor = items[position].color
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).setCircleProgressColor(items[position].color)
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).setPointerColor(items[position].color)
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).setPointerHaloColor(items[position].color)
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheelPartyMode).visibility = GONE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_brightnessController).visibility = INVISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE
            }
            // Party mode uses its own ring, which is also read-only. No colour is set on it, so it
            // keeps its own look.
            2 -> {
                holder.view.findViewById<TextView>(R.id.tv_itemLight_headingText)
                        .text = context.resources.getString(R.string.party_mode)
                holder.view.findViewById<ImageView>(R.id.iv_itemLight_headingIcon).visibility = GONE
                holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker).visibility = GONE
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheel).visibility = GONE
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheelPartyMode).visibility = VISIBLE
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheelPartyMode).setTouchEnabled(false)
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_brightnessController).visibility = INVISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE
                holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheelPartyMode).setLayerType(View.LAYER_TYPE_SOFTWARE, null)

                // Same one-time rule as position 0: clearing animate means a later rebind of this
                // item does not spin the ring again.
                if (items[position].animate) {
                    mRotateAnimator = AnimatorInflater.loadAnimator(context, R.animator.rotate_light_ring)
                    mRotateAnimator?.apply {
                        setTarget(holder.view.findViewById<CircularSeekBar>(R.id.csb_home_lightController_wheelPartyMode))
                        start()

                        // Make sure the animation starts only the first time.
                        items[position].animate = false
                    }
                }
            }
        }

        // Show the timer button and hide the container of durations
        holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility = VISIBLE
        // Collapsing the duration list on every bind stops a recycled row from appearing with
        // another row's list open.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE

        // Duration is looked up by the bound position, like every other lookup in this method.
        updateDurationUI(holder.view, items[position].duration)

        // Open/close the container of durations (e.g. infinity, 1h, 30m, etc)
        holder.view.setOnClickListener {
            // A tap on the row body toggles between the single timer button and the open list of
            // durations.
            if (holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility == VISIBLE) {
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility = INVISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = VISIBLE
            } else {
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility = VISIBLE
                holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE
            }
        }

        // The lambdas capture position as it was at bind time, and that value is what every
        // onClick call reports.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_heading).setOnClickListener {
            // Only the custom color item reacts to heading clicks
            if (position == 1)
                onClick(holder.view, position, R.id.ll_itemLight_heading)
        }

        // Infinity mode
        holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerInfinity).setOnClickListener {
            // Each duration button closes the list and reports only its own view id. The adapter
            // does not change the item's duration, so the highlight moves only after update or a
            // rebind calls updateDurationUI again.
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility = VISIBLE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE

            onClick(holder.view, position, R.id.ll_itemLight_timerInfinity)
        }
        
        holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timer1h).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility = VISIBLE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE

            onClick(holder.view, position, R.id.ll_itemLight_timer1h)
        }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timer30m).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility = VISIBLE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE

            onClick(holder.view, position, R.id.ll_itemLight_timer30m)
        }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timer15m).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility = VISIBLE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE

            onClick(holder.view, position, R.id.ll_itemLight_timer15m)
        }

        holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerCustomSetting).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility = VISIBLE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = GONE

            onClick(holder.view, position, R.id.ll_itemLight_timerCustomSetting)
        }

        // This child has its own click listener, so tapping it opens the list and the row-body
        // toggle is not run.
        holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).setOnClickListener {
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerOpen).visibility = INVISIBLE
            holder.view.findViewById<LinearLayout>(R.id.ll_itemLight_timerContainer).visibility = VISIBLE
        }

        // cw_itemLight_colorPicker
        holder.view.findViewById<CustomColorPicker>(R.id.cw_itemLight_colorPicker).setColorChangeListener { color ->
            onLightChange(color)

            // Each colour from the wheel is sent to onLightChange and then used to rebuild the bar
            // gradient and the thumb, from transparent to opaque in that colour.
            updateBrightnessColor(holder.view, setColorAlpha(color, 0), setColorAlpha(color, 255), "end")
            updateBrightnessThumb(holder.view, setColorAlpha(color, 0), setColorAlpha(color, 255))

            // The icons follow the live wheel colour, matching the tint applied at bind for
            // non-black items.
            holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_off).setColorFilter(color)
            holder.view.findViewById<ImageView>(R.id.ll_itemLight_brightnessController_on).setColorFilter(color)
        }

        // sb_itemLight_brightnessController_progress
        holder.view.findViewById<SeekBar>(R.id.sb_itemLight_brightnessController_progress).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            // The label moves with every progress change, including changes made in code, not just
            // user drags.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                updateBrightnessText(holder.view, seekBar, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // Brightness is reported once, when the finger lifts, so a drag sends a single value
            // instead of one per step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onBrightnessChange(seekBar.progress)
            }
        })
    }

    /**
     * The label's x is the thumb's share of the track: width minus 24 and two thumb offsets,
     * scaled by progress / max, then shifted left by half an offset. For example, width 524,
     * thumbOffset 25, max 80 and progress 40 give (524 − 24 − 50) × 40 / 80 = 225, so the label
     * sits at seekBar.x + 225 − 12.
     */
    private fun updateBrightnessText(view: View, seekBar: SeekBar, progress: Int) {
        val x = ((seekBar.width - 24 - (2 * seekBar.thumbOffset)) * progress) / seekBar.max

        // The percentage treats 80 as full and uses integer division: progress 40 shows 50%, 80
        // shows 100%, and 3 shows 3% (300 / 80).
        view.findViewById<TextView>(R.id.tv_itemLight_brightnessController_progressText).text =
            "${(progress * 100/80)}%"
        view.findViewById<TextView>(R.id.tv_itemLight_brightnessController_progressText).x =
            seekBar.x + x - (seekBar.thumbOffset/2)
    }

    /**
     * Public and shared by every row, so it refers to whichever ring animation was started last.
     */
    var mRotateAnimator: Animator? = null

    /**
     * The thumb is two layers: a white 50×50 oval below and, above it, either a solid oval in
     * endPaintColor or a top-to-bottom rainbow oval. A new drawable replaces the thumb on each
     * call.
     */
    private fun updateBrightnessThumb(view: View, startPaintColor: Int, endPaintColor: Int, showRainbowThumb: Boolean = false) {
        // Build the brightness thumb
        val background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.WHITE)
            setSize(50, 50)
        }

        val ld = if (showRainbowThumb) {
            GradientDrawable().apply {
                setGradientType(GradientDrawable.LINEAR_GRADIENT)
                shape = GradientDrawable.OVAL
                setColors(RAINBOW_COLORS)
                orientation = GradientDrawable.Orientation.TOP_BOTTOM
            }
        } else {
            ShapeDrawable(OvalShape()).apply {
                paint.color = endPaintColor
            }
        }

        // Insetting layer 1 by 8 on every side leaves an 8-pixel white ring of the background oval
        // around the coloured centre.
        val thumb = LayerDrawable(arrayOf(background, ld)).apply {
            setLayerInset(1, 8, 8, 8, 8)
        }

        view.findViewById<SeekBar>(R.id.sb_itemLight_brightnessController_progress).thumb = thumb
    }

    /**
     * All five duration buttons are first reset to the deselected look, and then at most one is
     * highlighted. This order matters because views are recycled and the highlight of a previous
     * item would otherwise remain.
     */
    private fun updateDurationUI(view: View, playTimer: Long) {
        // Update UI
        view.findViewById<LinearLayout>(R.id.ll_itemLight_timerInfinity).background =
                ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<ImageView>(R.id.iv_itemLight_timerInfinity_image).setImageResource(R.drawable.ic_infinity)
        view.findViewById<LinearLayout>(R.id.ll_itemLight_timer1h).background =
                ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<TextView>(R.id.tv_itemLight_timer1h_text)
                .setTextColor(ContextCompat.getColor(context, R.color.playTimer_deselected))
        view.findViewById<LinearLayout>(R.id.ll_itemLight_timer30m).background =
                ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<TextView>(R.id.tv_itemLight_timer30m_text)
                .setTextColor(ContextCompat.getColor(context, R.color.playTimer_deselected))
        view.findViewById<LinearLayout>(R.id.ll_itemLight_timer15m).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<TextView>(R.id.tv_itemLight_timer15m_text)
                .setTextColor(ContextCompat.getColor(context, R.color.playTimer_deselected))
        view.findViewById<LinearLayout>(R.id.ll_itemLight_timerCustomSetting).background =
                ContextCompat.getDrawable(context, R.drawable.bg_circular_border_ripple)
        view.findViewById<ImageView>(R.id.iv_itemLight_timerCustomSetting_image)
                .setImageResource(R.drawable.ic_custom_settings)

        // playTimer is matched exactly: 3600000 is 60 × 60 × 1000 and pairs with the 1h button,
        // 1800000 with 30m, 900000 with 15m, and 0 with infinity. -999 leaves every button
        // deselected, and any other value, such as 600000, highlights the custom setting button.
        when (playTimer) {
            0L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemLight_timerInfinity).background =
                        ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<ImageView>(R.id.iv_itemLight_timerInfinity_image).setImageResource(R.drawable.ic_infinity_purple)
            }
            3600000L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemLight_timer1h).background =
                        ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<TextView>(R.id.tv_itemLight_timer1h_text)
                        .setTextColor(ContextCompat.getColor(context, R.color.playTimer_selected))
            }
            1800000L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemLight_timer30m).background =
                        ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<TextView>(R.id.tv_itemLight_timer30m_text)
                        .setTextColor(ContextCompat.getColor(context, R.color.playTimer_selected))
            }
            900000L -> {
                view.findViewById<LinearLayout>(R.id.ll_itemLight_timer15m).background =
                        ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<TextView>(R.id.tv_itemLight_timer15m_text)
                        .setTextColor(ContextCompat.getColor(context, R.color.playTimer_selected))
            }
            -999L -> {
                // Do nothing
            }
            else -> {
                view.findViewById<LinearLayout>(R.id.ll_itemLight_timerCustomSetting).background =
                        ContextCompat.getDrawable(context, R.drawable.bg_circular_borderless_white)
                view.findViewById<ImageView>(R.id.iv_itemLight_timerCustomSetting_image)
                        .setImageResource(R.drawable.ic_custom_settings_purple)
            }
        }
    }

    /**
     * A public entry point that passes all its arguments unchanged to updateBrightnessProgress.
     */
    fun updateBrightnessColor(view: View, startPaintColor: Int, endPaintColor: Int, start: String = "") {
        updateBrightnessProgress(view, startPaintColor, endPaintColor, start)
    }

    /**
     * Builds a three-layer progress drawable and replaces the slider's current one. The background
     * is a solid bar, since both of its gradient stops are the same colour. The secondary progress
     * and progress layers both run the startPaintColor to endPaintColor gradient across the full
     * width, clipped from the left.
     */
    private fun updateBrightnessProgress(view: View, startPaintColor: Int, endPaintColor: Int, start: String) {
        // Background
        val gd_rectangle_background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(context.resources.getColor(R.color.colorBrightnessBackground),
                    context.resources.getColor(R.color.colorBrightnessBackground)
        )).apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10f
        }
        val clip_rectangle_background = ClipDrawable(gd_rectangle_background, Gravity.START, ClipDrawable.HORIZONTAL)
        // 10000 is the largest ClipDrawable level and shows the whole width; a ClipDrawable starts
        // at level 0 and would otherwise hide the background.
        clip_rectangle_background.level = 10000

        // Foreground (the status bar)
        val gd_rectangle = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(startPaintColor, endPaintColor
        )).apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10f
        }
        // The SeekBar sets this clip's level from its progress. For example, progress 40 of max 80
        // gives level 5000, revealing the left half, so only the first half of the gradient shows
        // instead of a squeezed full gradient.
        val clip_rectangle = ClipDrawable(gd_rectangle, Gravity.START, ClipDrawable.HORIZONTAL)

        val gd_rectangle_animated = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(startPaintColor, endPaintColor
            )).apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10f
        }
        val clip_rectangle_animated = ClipDrawable(gd_rectangle_animated, Gravity.START, ClipDrawable.HORIZONTAL)

        val layers = arrayOf(
                clip_rectangle_background,
                clip_rectangle,
                clip_rectangle_animated
        )
        val ld = LayerDrawable(layers)
        // The ProgressBar finds its layers by these standard ids to set their levels, so the order
        // of the layers and the ids must stay matched.
        ld.setId(0, android.R.id.background)
        ld.setId(1, android.R.id.secondaryProgress)
        ld.setId(2, android.R.id.progress)
        view.findViewById<SeekBar>(R.id.sb_itemLight_brightnessController_progress).progressDrawable = ld
    }

    /**
     * The diff is computed while items still holds the old rows; clearing first would make the
     * comparison run against an empty list. Because items is the caller's list, the caller sees
     * the new contents too. The diff runs on the calling thread.
     */
    fun update(lightList: List<Light>) {
        Log.d(TAG, "[LOG_LIGHT] ...update...: $lightList")

        // Compute the changes between the current and the new list.
        val diffCallback = LightDiffCallback(items, lightList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        items.clear()
        items.addAll(lightList)

        // Dispatching after the list is refilled means any rebind the notifications cause already
        // reads the new data.
        diffResult.dispatchUpdatesTo(this)
    }

    companion object {
        private const val TAG = "LightAdapter"

        /**
         * The seven stops run from red to violet and are laid top to bottom on the rainbow thumb,
         * which is used for black (0,0,0) items at position 0.
         */
        private val RAINBOW_COLORS = intArrayOf(
                Color.rgb(255, 0, 0), // Red
                Color.rgb(255, 127, 0),// Orange
                Color.rgb(255, 255, 0), // Yellow
                Color.rgb(0, 255, 0), // Green
                Color.rgb(0, 0, 255), // Blue
                Color.rgb(75, 0, 130), // Indigo
                Color.rgb(148, 0, 211) // Violet
        )
    }
}
