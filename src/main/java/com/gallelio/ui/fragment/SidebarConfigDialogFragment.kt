/*
 * Shows reader settings as a sidebar dialog pinned to the top-start edge, with three tabs (style,
 * layout, study) whose panels are swapped by visibility. onViewCreated loads the saved Config into
 * the config field and binds every view. initViews then copies the stored values into button and
 * seekbar states, and only after that attaches listeners, so restoring the UI writes nothing. Each
 * later user change edits config, saves it through AppUtil and, for most settings, posts a
 * ReloadDataEvent on the default EventBus. Direction changes instead notify FolioActivityCallback,
 * and day/night also restyles the toolbar, the navigation bar and any MediaControllerFragment.
 */
package com.gallelio.ui.fragment

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.gallelio.Config
import com.gallelio.R
import com.gallelio.model.event.ReloadDataEvent
import com.gallelio.ui.activity.FolioActivity
import com.gallelio.ui.activity.FolioActivityCallback
import com.gallelio.util.AppUtil
import com.gallelio.ui.view.StyleableTextView
import com.gallelio.util.UiUtil

import org.greenrobot.eventbus.EventBus

/**
 * Order that matters: onCreateDialog, then onCreateView, then onViewCreated binds and restores,
 * then onStart sizes the window; every lateinit view field is set in initLayoutViews and must not
 * be read before it.
 */
class SidebarConfigDialogFragment : DialogFragment() {

    /**
     * Tab headers and their panels; selectTab keeps one header selected and one panel visible for
     * indexes 0 to 2.
     */
    private lateinit var tabStyle: TextView
    private lateinit var tabLayout: TextView
    private lateinit var tabStudy: TextView
    private lateinit var panelStyle: View
    private lateinit var panelLayout: View
    private lateinit var panelStudy: View
    /**
     * Root of the sidebar whose background follows day/night, including every frame of the fade in
     * toggleBlackTheme.
     */
    private lateinit var sidebarContent: FrameLayout

    /**
     * The isSelected flags of these buttons are the only record of which choice is shown; they are
     * set by the update methods and handlers below.
     */
    private lateinit var btnDayMode: ImageButton
    private lateinit var btnNightMode: ImageButton
    private lateinit var btnFontAndada: StyleableTextView
    private lateinit var btnFontLato: StyleableTextView
    private lateinit var btnFontLora: StyleableTextView
    private lateinit var btnFontRaleway: StyleableTextView
    private lateinit var seekbarFontSize: SeekBar
    private lateinit var seekbarLineHeight: SeekBar
    private lateinit var seekbarMargin: SeekBar
    private lateinit var btnDirectionVertical: StyleableTextView
    private lateinit var btnDirectionHorizontal: StyleableTextView
    private lateinit var btnAnnoNone: StyleableTextView
    private lateinit var btnAnnoHighlight: StyleableTextView
    private lateinit var btnAnnoDef: StyleableTextView
    private lateinit var btnDefRule0: StyleableTextView
    private lateinit var btnDefRule1: StyleableTextView
    private lateinit var btnDefRule2: StyleableTextView
    private lateinit var btnCefrNone: StyleableTextView
    private lateinit var btnCefrA1: StyleableTextView
    private lateinit var btnCefrA2: StyleableTextView
    private lateinit var btnCefrB1: StyleableTextView
    private lateinit var btnCefrB2: StyleableTextView
    private lateinit var btnCefrC1: StyleableTextView
    private lateinit var btnCefrC2: StyleableTextView

    /**
     * Mode shown in the sidebar, flipped as soon as a day/night button is tapped, while
     * config.isNightMode only catches up when the fade ends.
     */
    private var isNightMode: Boolean = false
    /**
     * Assigned only when the host is a FolioActivity; initViews reads it, so the host must be one
     * before initViews runs.
     */
    private lateinit var activityCallback: FolioActivityCallback
    /**
     * Working copy of the saved settings, mutated and saved whole by every handler. The direction
     * handlers replace it with a fresh load, and the other handlers read the property rather than
     * a captured value, so later changes act on the reloaded object.
     */
    private lateinit var config: Config

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_config_sidebar, container, false)
    }

    /**
     * The title feature must be requested before the dialog's content is set, so it is done here
     * on the dialog returned by super.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { d ->
            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            // Width is half the screen, clamped to 240–400 dp. At 1080 px and density 2.75 the
            // bounds are 660–1100 px and half is 540, so 660 is used; at 2560 px and density 2.0,
            // half is 1280 and the 800 px cap wins.
            val minWidthPx = (240 * displayMetrics.density).toInt()
            val maxWidthPx = (400 * displayMetrics.density).toInt()
            val dialogWidth = (screenWidth / 2).coerceIn(minWidthPx, maxWidthPx)
            val dialogHeight = WindowManager.LayoutParams.MATCH_PARENT

            // Full height, anchored top-start, with a transparent window background and no dim, so
            // the page beside the sidebar stays fully visible.
            d.window?.setLayout(dialogWidth, dialogHeight)
            d.window?.setGravity(Gravity.START or Gravity.TOP)
            d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            d.window?.setDimAmount(0.0f) // NO dimming
        }
        (activity as? FolioActivity)
            ?.logReadingLayoutProbe("SidebarConfig.onStart_after_window_layout")
        (activity as? FolioActivity)
            ?.nudgeCurrentChapterWebView("SidebarConfig.onStart")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap outside cancels the dialog, which passes through onCancel and then onDismiss
        // below.
        dialog?.setCanceledOnTouchOutside(true)

        if (activity is FolioActivity) {
            activityCallback = activity as FolioActivityCallback
        }
        // The !! makes a missing saved config throw here; this must come before selectTab and
        // initViews, which both read config.
        config = AppUtil.getSavedConfig(activity)!!

        // Views are bound first because initViews and selectTab read the lateinit fields.
        initLayoutViews(view)
        initViews()

        selectTab(0) // Default to Style tab
    }

    private fun initLayoutViews(view: View) {
        // Each !! turns an id missing from view_config_sidebar into a crash at bind time rather
        // than a later null.
        tabStyle = view.findViewById(R.id.tab_style)!!
        tabLayout = view.findViewById(R.id.tab_layout)!!
        tabStudy = view.findViewById(R.id.tab_study)!!
        panelStyle = view.findViewById(R.id.panel_style)!!
        panelLayout = view.findViewById(R.id.panel_layout)!!
        panelStudy = view.findViewById(R.id.panel_study)!!
        sidebarContent = view.findViewById(R.id.sidebar_content)!!

        // Theme
        btnDayMode = view.findViewById(R.id.btn_day_mode)!!
        btnNightMode = view.findViewById(R.id.btn_night_mode)!!

        // Typography
        btnFontAndada = view.findViewById(R.id.btn_font_andada)!!
        btnFontLato = view.findViewById(R.id.btn_font_lato)!!
        btnFontLora = view.findViewById(R.id.btn_font_lora)!!
        btnFontRaleway = view.findViewById(R.id.btn_font_raleway)!!
        seekbarFontSize = view.findViewById(R.id.seekbar_font_size)!!
        seekbarLineHeight = view.findViewById(R.id.seekbar_line_height)!!
        seekbarMargin = view.findViewById(R.id.seekbar_margin)!!

        // Layout
        btnDirectionVertical = view.findViewById(R.id.btn_direction_vertical)!!
        btnDirectionHorizontal = view.findViewById(R.id.btn_direction_horizontal)!!

        // Study
        btnAnnoNone = view.findViewById(R.id.btn_anno_none)!!
        btnAnnoHighlight = view.findViewById(R.id.btn_anno_highlight)!!
        btnAnnoDef = view.findViewById(R.id.btn_anno_def)!!
        btnDefRule0 = view.findViewById(R.id.btn_def_rule_0)!!
        btnDefRule1 = view.findViewById(R.id.btn_def_rule_1)!!
        btnDefRule2 = view.findViewById(R.id.btn_def_rule_2)!!
        btnCefrNone = view.findViewById(R.id.btn_cefr_none)!!
        btnCefrA1 = view.findViewById(R.id.btn_cefr_a1)!!
        btnCefrA2 = view.findViewById(R.id.btn_cefr_a2)!!
        btnCefrB1 = view.findViewById(R.id.btn_cefr_b1)!!
        btnCefrB2 = view.findViewById(R.id.btn_cefr_b2)!!
        btnCefrC1 = view.findViewById(R.id.btn_cefr_c1)!!
        btnCefrC2 = view.findViewById(R.id.btn_cefr_c2)!!

        // Indexes 0, 1 and 2 stand for style, layout and study; selectTab is the one place that
        // interprets them.
        tabStyle.setOnClickListener { selectTab(0) }
        tabLayout.setOnClickListener { selectTab(1) }
        tabStudy.setOnClickListener { selectTab(2) }
    }

    /**
     * Compares each tab against index, so one tab is selected, tinted with config.themeColor and
     * its panel shown; an index outside 0 to 2 leaves all three grey and every panel GONE.
     */
    private fun selectTab(index: Int) {
        tabStyle.isSelected = index == 0
        tabLayout.isSelected = index == 1
        tabStudy.isSelected = index == 2

        tabStyle.setTextColor(if (index == 0) config.themeColor else Color.GRAY)
        tabLayout.setTextColor(if (index == 1) config.themeColor else Color.GRAY)
        tabStudy.setTextColor(if (index == 2) config.themeColor else Color.GRAY)

        panelStyle.visibility = if (index == 0) View.VISIBLE else View.GONE
        panelLayout.visibility = if (index == 1) View.VISIBLE else View.GONE
        panelStudy.visibility = if (index == 2) View.VISIBLE else View.GONE
    }

    private fun initViews() {
        configFonts()

        // Progress is set before configFontSizeSeekBar attaches its listener, so restoring the
        // stored value neither saves nor posts; line height and margin follow the same order. The
        // SeekBar clamps a value beyond its range in the view, but config keeps the stored value
        // until the bar moves.
        seekbarFontSize.progress = config.fontSize
        configFontSizeSeekBar()

        seekbarLineHeight.progress = config.lineHeight
        configLineHeightSeekBar()

        seekbarMargin.progress = config.margin
        configMarginSeekBar()

        // Passing false restores only: buttons are marked and config.font gets the same value
        // back, but nothing is saved or posted.
        selectFont(config.font, false)

        // Seeded from the saved flag before updateThemeUI, which branches on it.
        isNightMode = config.isNightMode
        updateThemeUI()

        // Direction is read from the activity, not from config; if it is neither value, neither
        // button starts selected.
        if (activityCallback.getDirection() == Config.Direction.HORIZONTAL) {
            btnDirectionHorizontal.isSelected = true
        } else if (activityCallback.getDirection() == Config.Direction.VERTICAL) {
            btnDirectionVertical.isSelected = true
        }

        // Reloads the saved config before changing direction, so the save writes the latest stored
        // values. The activity is told through onDirectionChange rather than the EventBus, and
        // both buttons are flipped here directly.
        btnDirectionVertical.setOnClickListener {
            config = AppUtil.getSavedConfig(context)!!
            config.direction = Config.Direction.VERTICAL
            AppUtil.saveConfig(context, config)
            activityCallback.onDirectionChange(Config.Direction.VERTICAL)
            btnDirectionHorizontal.isSelected = false
            btnDirectionVertical.isSelected = true
        }

        // Same steps as the vertical handler, with the selections reversed.
        btnDirectionHorizontal.setOnClickListener {
            config = AppUtil.getSavedConfig(context)!!
            config.direction = Config.Direction.HORIZONTAL
            AppUtil.saveConfig(context, config)
            activityCallback.onDirectionChange(Config.Direction.HORIZONTAL)
            btnDirectionHorizontal.isSelected = true
            btnDirectionVertical.isSelected = false
        }

        // Study Initialization
        val wordAnnoMode = config.wordAnnotationsMode
        // Restores the study selections without saving: mode and rule are 0 to 2, the CEFR level
        // is one of the seven strings in updateCefrLevelUI, and any other stored value leaves its
        // group with nothing selected.
        updateWordAnnotationsModeUI(wordAnnoMode)

        val defRule = config.definitionDisplayRule
        updateDefinitionDisplayRuleUI(defRule)

        val cefrLevel = config.cefrLevel
        updateCefrLevelUI(cefrLevel)

        // The numbers here must match the comparisons in updateWordAnnotationsModeUI and
        // updateDefinitionDisplayRuleUI, and the strings those in updateCefrLevelUI, or the tapped
        // button will not show as selected.
        btnAnnoNone.setOnClickListener { setWordAnnotationsMode(0) }
        btnAnnoHighlight.setOnClickListener { setWordAnnotationsMode(1) }
        btnAnnoDef.setOnClickListener { setWordAnnotationsMode(2) }

        btnDefRule0.setOnClickListener { setDefinitionDisplayRule(0) }
        btnDefRule1.setOnClickListener { setDefinitionDisplayRule(1) }
        btnDefRule2.setOnClickListener { setDefinitionDisplayRule(2) }

        btnCefrNone.setOnClickListener { setCefrLevel("None") }
        btnCefrA1.setOnClickListener { setCefrLevel("A1") }
        btnCefrA2.setOnClickListener { setCefrLevel("A2") }
        btnCefrB1.setOnClickListener { setCefrLevel("B1") }
        btnCefrB2.setOnClickListener { setCefrLevel("B2") }
        btnCefrC1.setOnClickListener { setCefrLevel("C1") }
        btnCefrC2.setOnClickListener { setCefrLevel("C2") }

        // The guard makes a tap on the active mode do nothing, so repeated taps start no extra
        // fades or saves. isNightMode is flipped first because toggleBlackTheme, updateThemeUI,
        // setToolBarColor and setAudioPlayerBackground all read it as the target mode.
        btnDayMode.setOnClickListener {
            if (isNightMode) {
                isNightMode = false
                toggleBlackTheme()
                updateThemeUI()
                setToolBarColor()
                setAudioPlayerBackground()
            }
        }

        // Same sequence as the day button, toward night.
        btnNightMode.setOnClickListener {
            if (!isNightMode) {
                isNightMode = true
                toggleBlackTheme()
                updateThemeUI()
                setToolBarColor()
                setAudioPlayerBackground()
            }
        }
    }

    /**
     * Sets the sidebar background straight to the target colour; after a tap, later frames of the
     * fade overwrite it and end on that same colour. The active mode's icon takes
     * config.themeColor and the other app_gray.
     */
    private fun updateThemeUI() {
        if (isNightMode) {
            sidebarContent.setBackgroundColor(ContextCompat.getColor(context!!, R.color.night))
            btnDayMode.isSelected = false
            btnNightMode.isSelected = true
            UiUtil.setColorIntToDrawable(config.themeColor, btnNightMode.drawable)
            UiUtil.setColorResToDrawable(R.color.app_gray, btnDayMode.drawable)
        } else {
            sidebarContent.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
            btnDayMode.isSelected = true
            btnNightMode.isSelected = false
            UiUtil.setColorIntToDrawable(config.themeColor, btnDayMode.drawable)
            UiUtil.setColorResToDrawable(R.color.app_gray, btnNightMode.drawable)
        }
    }

    /**
     * Tints a freshly loaded thumb and the bar's progress drawable with the theme colour. The
     * fromUser flag is ignored, so every progress change stores the value, saves and posts a
     * ReloadDataEvent, and one drag posts an event for each step it passes.
     */
    private fun configFontSizeSeekBar() {
        val drawable = ContextCompat.getDrawable(activity!!, R.drawable.seekbar_thumb)!!
        UiUtil.setColorIntToDrawable(config.themeColor, drawable)
        UiUtil.setColorIntToDrawable(config.themeColor, seekbarFontSize.progressDrawable)
        seekbarFontSize.thumb = drawable
        seekbarFontSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                config.fontSize = i
                AppUtil.saveConfig(activity, config)
                EventBus.getDefault().post(ReloadDataEvent())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Same pattern as the font size bar, writing config.lineHeight.
     */
    private fun configLineHeightSeekBar() {
        val drawable = ContextCompat.getDrawable(activity!!, R.drawable.seekbar_thumb)!!
        UiUtil.setColorIntToDrawable(config.themeColor, drawable)
        UiUtil.setColorIntToDrawable(config.themeColor, seekbarLineHeight.progressDrawable)
        seekbarLineHeight.thumb = drawable
        seekbarLineHeight.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                config.lineHeight = i
                AppUtil.saveConfig(activity, config)
                EventBus.getDefault().post(ReloadDataEvent())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Same pattern as the font size bar, writing config.margin.
     */
    private fun configMarginSeekBar() {
        val drawable = ContextCompat.getDrawable(activity!!, R.drawable.seekbar_thumb)!!
        UiUtil.setColorIntToDrawable(config.themeColor, drawable)
        UiUtil.setColorIntToDrawable(config.themeColor, seekbarMargin.progressDrawable)
        seekbarMargin.thumb = drawable
        seekbarMargin.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                config.margin = i
                AppUtil.saveConfig(activity, config)
                EventBus.getDefault().post(ReloadDataEvent())
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun configFonts() {
        // One colour list, built from the theme colour and grey_color, is given to every option
        // text button.
        val textColor = UiUtil.getColorList(config.themeColor, ContextCompat.getColor(context!!, R.color.grey_color))
        btnDirectionVertical.setTextColor(textColor)
        btnDirectionHorizontal.setTextColor(textColor)
        btnFontAndada.setTextColor(textColor)
        btnFontLato.setTextColor(textColor)
        btnFontLora.setTextColor(textColor)
        btnFontRaleway.setTextColor(textColor)
        btnAnnoNone.setTextColor(textColor)
        btnAnnoHighlight.setTextColor(textColor)
        btnAnnoDef.setTextColor(textColor)
        btnDefRule0.setTextColor(textColor)
        btnDefRule1.setTextColor(textColor)
        btnDefRule2.setTextColor(textColor)

        // CEFR button text color
        btnCefrNone.setTextColor(textColor)
        btnCefrA1.setTextColor(textColor)
        btnCefrA2.setTextColor(textColor)
        btnCefrB1.setTextColor(textColor)
        btnCefrB2.setTextColor(textColor)
        btnCefrC1.setTextColor(textColor)
        btnCefrC2.setTextColor(textColor)

        // Font ids 1 to 4 are Andada, Lato, Lora and Raleway, matching the when in selectFont.
        btnFontAndada.setOnClickListener { selectFont(1, true) }
        btnFontLato.setOnClickListener { selectFont(2, true) }
        btnFontLora.setOnClickListener { selectFont(3, true) }
        btnFontRaleway.setOnClickListener { selectFont(4, true) }
    }

    /**
     * Marks the matching button and stores the id in config; an id outside 1 to 4 selects no
     * button but is still stored. It saves and posts only for taps, where isReloadNeeded is true,
     * and only while the fragment is added.
     */
    private fun selectFont(selectedFont: Int, isReloadNeeded: Boolean) {
        when (selectedFont) {
            1 -> setSelectedFont(true, false, false, false)
            2 -> setSelectedFont(false, true, false, false)
            3 -> setSelectedFont(false, false, true, false)
            4 -> setSelectedFont(false, false, false, true)
        }
        config.font = selectedFont
        if (isAdded && isReloadNeeded) {
            AppUtil.saveConfig(activity, config)
            EventBus.getDefault().post(ReloadDataEvent())
        }
    }

    private fun setSelectedFont(andada: Boolean, lato: Boolean, lora: Boolean, raleway: Boolean) {
        btnFontAndada.isSelected = andada
        btnFontLato.isSelected = lato
        btnFontLora.isSelected = lora
        btnFontRaleway.isSelected = raleway
    }

    /**
     * Steps run store, save, mark, post, so the settings are already saved when the
     * ReloadDataEvent goes out.
     */
    private fun setWordAnnotationsMode(mode: Int) {
        config.wordAnnotationsMode = mode
        AppUtil.saveConfig(activity, config)
        updateWordAnnotationsModeUI(mode)
        EventBus.getDefault().post(ReloadDataEvent())
    }

    /**
     * Same store, save, mark, post sequence for the definition rule.
     */
    private fun setDefinitionDisplayRule(rule: Int) {
        config.definitionDisplayRule = rule
        AppUtil.saveConfig(activity, config)
        updateDefinitionDisplayRuleUI(rule)
        EventBus.getDefault().post(ReloadDataEvent())
    }

    /**
     * Same sequence for the CEFR level string.
     */
    private fun setCefrLevel(level: String) {
        config.cefrLevel = level
        AppUtil.saveConfig(activity, config)
        updateCefrLevelUI(level)
        EventBus.getDefault().post(ReloadDataEvent())
    }

    /**
     * Each comparison is separate, so one button is selected for 0, 1 or 2 and none for any other
     * value.
     */
    private fun updateWordAnnotationsModeUI(mode: Int) {
        btnAnnoNone.isSelected = (mode == 0)
        btnAnnoHighlight.isSelected = (mode == 1)
        btnAnnoDef.isSelected = (mode == 2)
    }

    /**
     * Same one-of-three rule as the annotation buttons.
     */
    private fun updateDefinitionDisplayRuleUI(rule: Int) {
        btnDefRule0.isSelected = (rule == 0)
        btnDefRule1.isSelected = (rule == 1)
        btnDefRule2.isSelected = (rule == 2)
    }

    /**
     * Exact, case-sensitive match, so a stored "a1" selects no button.
     */
    private fun updateCefrLevelUI(level: String) {
        btnCefrNone.isSelected = (level == "None")
        btnCefrA1.isSelected = (level == "A1")
        btnCefrA2.isSelected = (level == "A2")
        btnCefrB1.isSelected = (level == "B1")
        btnCefrB2.isSelected = (level == "B2")
        btnCefrC1.isSelected = (level == "C1")
        btnCefrC2.isSelected = (level == "C2")
    }

    /**
     * Animates the sidebar background between white and night and sets the navigation bar colour.
     */
    private fun toggleBlackTheme() {
        val colorFrom = ContextCompat.getColor(context!!, R.color.white)
        val colorTo = ContextCompat.getColor(context!!, R.color.night)
        // isNightMode has already been flipped by the caller, so the fade runs from the old mode's
        // colour to the new one's. The fade lasts FADE_DAY_NIGHT_MODE ms.
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), if (isNightMode) colorFrom else colorTo, if (isNightMode) colorTo else colorFrom)
        colorAnimation.duration = FADE_DAY_NIGHT_MODE.toLong()
        colorAnimation.addUpdateListener { animator -> sidebarContent.setBackgroundColor(animator.animatedValue as Int) }
        colorAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            // The new mode is stored and ReloadDataEvent is posted only when the fade finishes,
            // about 500 ms after the tap, not at tap time; the view's context still saves when the
            // sidebar has been closed by then.
            override fun onAnimationEnd(animator: Animator) {
                // The flag is read when the fade ends. After a tap on night and a tap on day 100
                // ms later, both fades finish, at 500 and 600 ms, and each saves the later mode,
                // day.
                config.isNightMode = isNightMode
                AppUtil.saveConfig(sidebarContent.context, config)
                EventBus.getDefault().post(ReloadDataEvent())
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        colorAnimation.start()

        // The navigation bar switches at once, black for night and white for day, without waiting
        // for the fade.
        val colorFromNav = ContextCompat.getColor(context!!, R.color.black)
        val colorToNav = ContextCompat.getColor(context!!, R.color.white)
        activity?.window?.navigationBarColor = if (isNightMode) colorFromNav else colorToNav
    }

    /**
     * The toolbar is restyled through the activity callback rather than by this fragment.
     */
    private fun setToolBarColor() {
        if (isNightMode) activityCallback.setNightMode() else activityCallback.setDayMode()
    }

    private fun setAudioPlayerBackground() {
        // Finds the media controller by its LOG_TAG in this fragment's manager; if none is
        // attached, nothing is restyled.
        val mediaControllerFragment = fragmentManager?.findFragmentByTag(MediaControllerFragment.LOG_TAG) as MediaControllerFragment?
        mediaControllerFragment?.let {
            if (isNightMode) it.setNightMode() else it.setDayMode()
        }
    }

    /**
     * The FolioActivity hooks run before and after super, then again 350 ms later from the
     * activity's decor view.
     */
    override fun onDismiss(dialog: DialogInterface) {
        (activity as? FolioActivity)
            ?.logReadingLayoutProbe("SidebarConfig.onDismiss_BEFORE_super")
        super.onDismiss(dialog)
        (activity as? FolioActivity)
            ?.logReadingLayoutProbe("SidebarConfig.onDismiss_AFTER_super")
        (activity as? FolioActivity)
            ?.nudgeCurrentChapterWebView("SidebarConfig.onDismiss")
        // activity is read again inside the runnable, so if the fragment has detached by then the
        // calls are skipped; if there is no activity now, nothing is posted.
        activity?.window?.decorView?.postDelayed({
            (activity as? FolioActivity)
                ?.logReadingLayoutProbe("SidebarConfig.POST_DELAYED_350ms_after_dismiss")
            (activity as? FolioActivity)
                ?.nudgeCurrentChapterWebView("SidebarConfig.POST_DELAYED_350ms_after_dismiss")
        }, 350L)
    }

    /**
     * Only logs a probe before the base handling; the reading view is nudged in onDismiss, which a
     * cancel also reaches.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as? FolioActivity)
            ?.logReadingLayoutProbe("SidebarConfig.onCancel_BEFORE_super")
        super.onCancel(dialog)
    }

    companion object {
        @JvmField
        val LOG_TAG: String = SidebarConfigDialogFragment::class.java.simpleName
        /**
         * Fade length in milliseconds, converted to Long in toggleBlackTheme.
         */
        const val FADE_DAY_NIGHT_MODE = 500
    }
}
