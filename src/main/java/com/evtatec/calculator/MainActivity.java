/*
 * Runs the calculator screen: a handwriting math editor fragment, undo, redo, clear and calculate
 * buttons, angle-unit and fraction-notation toggles, a memory strip filled by drag and drop, a
 * navigation panel and sharing. Each editor content change is handled on the background task
 * thread. The content is copied into the history editor, converted, and exported as JIIX and
 * LaTeX. The JIIX sets which notations the fraction toggle offers, and the LaTeX may add or
 * refresh a history entry. Preference changes reach Settings through restoreUserSettings and then
 * the toggle labels through invalidateMathControls. onCreate wires every view and collaborator,
 * and onDestroy detaches them and closes the export editor.
 */
package com.evtatec.calculator;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ShareCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evtatec.calculator.di.CalculatorAppModule;
import com.evtatec.calculator.dnd.DragAndDropArea;
import com.evtatec.calculator.dnd.DragAndDropController;
import com.evtatec.calculator.dnd.DragSourceType;
import com.evtatec.calculator.editor.EditorFactoryKt;
import com.evtatec.calculator.editor.EditorFragment;
import com.evtatec.calculator.editor.EditorViewModel;
import com.evtatec.calculator.editor.EditorViewModelFactory;
import com.evtatec.calculator.editor.InkRecordingUIDelegate;
import com.evtatec.calculator.editor.InkRecordingUIDelegateImpl;
import com.evtatec.calculator.export.ExportContentProvider;
import com.evtatec.calculator.export.ExportFormatChooserDialog;
import com.evtatec.calculator.help.HelpFragment;
import com.evtatec.calculator.history.Entry;
import com.evtatec.calculator.history.History;
import com.evtatec.calculator.history.HistoryBundle;
import com.evtatec.calculator.history.HistoryDataProvider;
import com.evtatec.calculator.history.HistoryFragment;
import com.evtatec.calculator.history.HistoryStorage;
import com.evtatec.calculator.history.SelectionMode;
import com.evtatec.calculator.memory.Memory;
import com.evtatec.calculator.memory.MemoryAdapter;
import com.evtatec.calculator.memory.MemoryItem;
import com.evtatec.calculator.navigation.IFullScreenFragment;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.navigation.NavigationFragment;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.calculator.symbols.SymbolListFragment;
import com.evtatec.calculator.tutorial.TutorialFragment;
import com.evtatec.calculator.util.ImageStorage;
import com.evtatec.calculator.util.ShareUtils;
import com.evtatec.iink.Configuration;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.ConversionState;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.ext.ConfigurationExt;
import com.evtatec.iink.ext.jiix.JIIX;
import com.evtatec.rating.RatingManager;
import com.evtatec.util.Optional2;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import leakcanary.ObjectWatcher;

public class MainActivity
    extends AppCompatActivity
    implements
    SharedPreferences.OnSharedPreferenceChangeListener,
    EditorFragment.EditorCallback,
    NavigationFragment.INavigationListener,
    Memory.MemoryListener,
    HelpFragment.IHelpActionCallback,
    HistoryFragment.IHistoryActionCallback,
    SelectionMode.ActivityCallback,
    DragAndDropController.Callback
{
  private static final String TAG = MainActivity.class.getSimpleName();
  /**
   * Searched for in exported LaTeX to flag history entries that use the middle-dot multiplication
   * sign.
   */
  private static final CharSequence MIDDLE_DOT_LATEX = "\\cdot";

  private static final String SHOW_TUTORIAL_POPUP_KEY = "ShowTutorialPopupKey";
  private static final String SIDE_NAVIGATION_OPENED = "com.evtatec.calculator.side_nav_opened";
  private static final String MEMORY_KEY = "com.evtatec.calculator.memory";
  private static final String UNDO_IDS_KEY = "com.evtatec.calculator.undo_ids";
  private static final String NEED_FULL_RESTORE = "com.evtatec.calculator.need_full_restore";
  private static final String ANGLE_UNIT = "com.evtatec.calculator.angle_unit";
  private static final String FRACTION_MODE_LABEL = "com.evtatec.calculator.fraction_mode_label";
  private static final String FRACTION_MODE_ENABLED =
      "com.evtatec.calculator.fraction_mode_enabled";
  private static final String AUTO_CALCULATE = "com.evtatec.calculator.auto_calculate";

  /**
   * Any exported LaTeX containing this character counts as incomplete and is never added as a new
   * history entry.
   */
  private static final CharSequence QUESTION_MARK_LATEX = "?";

  /**
   * Request code for NavigationActivity; onActivityResult only acts on results carrying this code.
   */
  private static final int NAVIGATION_MENU_REQUESTED = 3574;

  @Nullable private BackgroundTaskHandlerThread mBackgroundTaskHandlerThread;
  @Nullable private ImageStorage mImageStorage;

  /**
   * Separate editor used only to paste a copy of the current content and render it to an image for
   * sharing; it is closed and nulled in onDestroy.
   */
  @Nullable private Editor mExportEditor;

  private Memory mMemory;
  private MemoryAdapter mMemoryAdapter;
  EditorViewModel mEditorViewModel;

  private History mHistory;
  private HistoryStorage mHistoryStorage;
  /**
   * Scratch editor: parts are attached, pasted into, exported or copied from, and then detached
   * again with setPart(null) so it never keeps a part between uses.
   */
  private Editor mHistoryEditor;

  private EditorFragment mEditorFragment;

  private ActionMode mActionMode;
  /**
   * Zero means the status bar color has not been saved yet; onSelectionModeStarted stores the real
   * color only while this is zero, and onSelectionModeExited resets it.
   */
  private int mOriginalStatusBarColor = 0;

  private Button mCalculateTrigger;

  private TextView mAngleUnitToggle;
  private boolean mAngleUnitIsDegrees;

  private TextView mFractionModeToggle;

  private View mUndoBtn;
  private View mRedoBtn;
  private View mClearBtn;
  private View mProgressView;
  private View mDropZone;
  private View mMemoryPanel;
  private RecyclerView mMemoryList;
  /**
   * Undo/redo ids whose content has already been processed for history; read and written from the
   * background thread and from the UI thread, hence the synchronized set built in onCreate.
   */
  private Set<String> mUndoIds;
  private DragAndDropController mDragAndDropController;

  private boolean mIsNavigationPanelOpened;
  private boolean mIsSideBySide;
  /**
   * Set during a panel transition so that toggleNavigationPanel ignores new requests until the
   * current animation ends.
   */
  private boolean mIsNavigationPanelAnimating;

  private NavigationFragment mNavigationFragment;

  private boolean mAutoCalculate;
  private Settings mSettings;
  private RatingManager mRatingManager;

  private SelectionMode mSelectionMode;

  /**
   * The extra set here is read once in onCreate and then reset to false on the intent, so the
   * tutorial is not shown again when the activity is recreated.
   */
  public static void start(@NonNull Context context, boolean showDialogOnStart) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra(SHOW_TUTORIAL_POPUP_KEY, showDialogOnStart);
    context.startActivity(intent);
  }

  @Nullable
  private InkRecordingUIDelegate mInkRecordingUIDelegate;
  @Nullable
  private ObjectWatcher mRefWatcher;

  @SuppressLint("ClickableViewAccessibility")
  @SuppressWarnings("ConstantConditions")
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    // The ink recording delegate is created and added as a lifecycle observer before
    // super.onCreate, and only when the resource flag allows ink recording.
    if (getResources().getBoolean(R.bool.editor_allow_ink_recording))
    {
      mInkRecordingUIDelegate = new InkRecordingUIDelegateImpl(this);
      getLifecycle().addObserver(mInkRecordingUIDelegate);
    }
    super.onCreate(savedInstanceState);

    Application app = getApplication();
    CalculatorAppModule appModule = ((CalculatorApplication)app).getAppModule();
    mRefWatcher = appModule.getRefWatcher();
    Optional2<Engine> engine = appModule.getMyScriptEngine();
    mSettings = appModule.getSettings();
    Map<String, Typeface> typefaces = appModule.getTypefaces();
    mRatingManager = appModule.getRatingManager();

    setContentView(R.layout.main_activity);

    // The background thread and image storage come from the application and may already be running
    // from an earlier instance; they are only started when not ready, so a recreated activity
    // reuses them.
    mBackgroundTaskHandlerThread = ((BackgroundTaskHandlerThread.Provider)app).getBackgroundTaskHandlerThread();
    if (!mBackgroundTaskHandlerThread.isReady())
    {
      mBackgroundTaskHandlerThread.start();
    }

    mImageStorage = ((ImageStorage.Provider)app).getImageStorage();
    if (!mImageStorage.isReady())
    {
      mImageStorage.start();
    }

    View interceptor = findViewById(R.id.main_touch_interceptor);
    // The interceptor is placed above every other view so that onTouchInterception sees touches
    // first and can dismiss a floating action mode.
    ViewCompat.setZ(interceptor, Float.MAX_VALUE);
    interceptor.setOnTouchListener(this::onTouchInterception);

    Toolbar toolbar = findViewById(R.id.main_toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_hamburger);

    mMemory = new Memory();
    Resources resources = getResources();
    // A saved bundle restores undo ids, memory items and panel state; without one the panel state
    // comes from the resource default.
    mUndoIds = Collections.synchronizedSet(new HashSet<>());
    if (savedInstanceState != null)
    {
      ArrayList<String> undoIds = savedInstanceState.getStringArrayList(UNDO_IDS_KEY);
      if (undoIds != null)
      {
        mUndoIds.addAll(undoIds);
      }
      mMemory.fromJson(savedInstanceState.getString(MEMORY_KEY, ""));
      mIsNavigationPanelOpened = savedInstanceState.getBoolean(SIDE_NAVIGATION_OPENED, resources.getBoolean(R.bool.side_nav_opened_default));
    }
    else
    {
      mIsNavigationPanelOpened = resources.getBoolean(R.bool.side_nav_opened_default);
    }

    mMemoryList = findViewById(R.id.memory_list);
    mMemoryAdapter = new MemoryAdapter();
    mMemoryAdapter.setListener(this);
    mMemoryAdapter.swapData(mMemory.getAllItems());
    mMemoryList.setAdapter(mMemoryAdapter);

    mDropZone = findViewById(R.id.drop_zone);
    mMemoryPanel = findViewById(R.id.memory_panel);

    CalculatorApplication calculatorApplication = (CalculatorApplication)app;
    final String editorPackageName = calculatorApplication.getEditorPackageName();
    final File editorBaseDir = new File(getFilesDir(), editorPackageName);

    final EditorViewModelFactory viewModelFactory = new EditorViewModelFactory(engine, editorBaseDir.getAbsolutePath(), mRefWatcher);
    mEditorViewModel = new ViewModelProvider(this, viewModelFactory).get(EditorViewModel.class);

    FragmentManager fm = getSupportFragmentManager();

    // The engine is optional: when absent, no editor fragment or export editor is created, and
    // every later use of mEditorFragment and mExportEditor checks for null.
    Engine myScriptEngine = engine.get();
    if (myScriptEngine != null)
    {
      // An existing fragment is looked up by tag first so that a recreated activity reuses the one
      // the FragmentManager restored instead of adding a second.
      mEditorFragment = (EditorFragment)fm.findFragmentByTag(EditorFragment.TAG);
      if (mEditorFragment == null)
      {
        mEditorFragment = EditorFragment.newInstance(editorBaseDir, StylesheetKt.stylesheet(this, true));
        fm.beginTransaction().add(R.id.editor_container, mEditorFragment, EditorFragment.TAG).commit();
      }
      mEditorFragment.setEditorSettingsCallback(this);

      mExportEditor = EditorFactoryKt.createEditor(this, myScriptEngine, typefaces);
    }

    // The history bundle may be null, in which case mHistory, mHistoryStorage and mHistoryEditor
    // stay null and history saving and opening are skipped.
    HistoryBundle historyBundle = ((HistoryDataProvider)app).getHistoryBundle();
    if (historyBundle != null)
    {
      mHistory = historyBundle.getHistory();
      mHistoryStorage = historyBundle.getHistoryStorage();
      mHistoryEditor = historyBundle.getHistoryEditor();
    }

    mProgressView = findViewById(R.id.main_progressbar);

    mDragAndDropController = new DragAndDropController(
        this,
        calculatorApplication.getClock(),
        this,
        engine,
        mImageStorage,
        StylesheetKt.stylesheet(this, false)
    );
    mDragAndDropController.setMemory(mMemory);
    mDragAndDropController.setMemoryView(mDropZone);

    mIsSideBySide = resources.getBoolean(R.bool.side_by_side);
    // The navigation fragment is only hosted here in side-by-side layouts; otherwise the hamburger
    // opens NavigationActivity.
    if (mIsSideBySide)
    {
      mNavigationFragment = (NavigationFragment)fm.findFragmentByTag(NavigationFragment.TAG);
      if (mNavigationFragment == null)
      {
        mNavigationFragment = NavigationFragment.newInstance();
      }
      mNavigationFragment.setNavigationListener(this);

      if (!mNavigationFragment.isAdded())
      {
        fm.beginTransaction()
          .replace(R.id.navigation_panel, mNavigationFragment, NavigationFragment.TAG)
          .commit();
      }

      // When the panel should start open, toggleNavigationPanel(false) moves the guideline to its
      // open position without animation and sets visibility from mIsNavigationPanelOpened.
      if (mIsNavigationPanelOpened)
      {
        toggleNavigationPanel(false);
      }
    }

    final WeakReference<MainActivity> mainActivityRef = new WeakReference<>(this);
    // After the first layout pass the editor container is fixed to the layout's measured width and
    // height; updateEditorSize later adjusts that fixed width. The weak reference keeps the queued
    // runnable from holding a destroyed activity.
    findViewById(R.id.editor_container).post( () -> {
      final MainActivity activity = mainActivityRef.get();
      if (activity == null)
      {
        return;
      }
      ConstraintLayout constraintLayout = activity.findViewById(R.id.activity_main);
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(constraintLayout);
      constraintSet.constrainHeight(R.id.editor_container, constraintLayout.getMeasuredHeight());
      constraintSet.constrainWidth(R.id.editor_container, constraintLayout.getMeasuredWidth());
      constraintSet.applyTo(constraintLayout);
    });

    mUndoBtn = findViewById(R.id.editor_undo);
    mUndoBtn.setOnClickListener(this::onUndoClicked);
    mRedoBtn = findViewById(R.id.editor_redo);
    mRedoBtn.setOnClickListener(this::onRedoClicked);
    mClearBtn = findViewById(R.id.editor_clear);
    mClearBtn.setOnClickListener(this::onClearClicked);

    mAngleUnitToggle = findViewById(R.id.editor_angleunit_toggle);
    mAngleUnitToggle.setOnClickListener(this::onAngleUnitToggle);

    mFractionModeToggle = findViewById(R.id.editing_fraction_mode_toggler);
    mFractionModeToggle.setOnClickListener(this::onFractionModeToggle);
    mFractionModeToggle.setOnLongClickListener(this::showAvailableNotations);

    mCalculateTrigger = findViewById(R.id.editor_calculate_trigger);
    mCalculateTrigger.setOnClickListener(this::onCalculateClicked);

    mSettings.registerListener(this);

    // A full restore re-reads every user setting from preferences; after a configuration change,
    // onSaveInstanceState stored false here, so the toggle labels, enabled state and flags come
    // straight from the bundle.
    boolean needFullRestore = savedInstanceState == null || (savedInstanceState.getBoolean(NEED_FULL_RESTORE));
    if (needFullRestore)
    {
      restoreAllUserSettings(mSettings.getPreferences());
    }
    else
    {
      mAngleUnitIsDegrees = savedInstanceState.getBoolean(ANGLE_UNIT, mAngleUnitIsDegrees);
      mFractionModeToggle.setText(savedInstanceState.getCharSequence(FRACTION_MODE_LABEL, mFractionModeToggle.getText()));
      mFractionModeToggle.setEnabled(savedInstanceState.getBoolean(FRACTION_MODE_ENABLED, mFractionModeToggle.isEnabled()));
      mAutoCalculate = savedInstanceState.getBoolean(AUTO_CALCULATE, mAutoCalculate);
      invalidateIconButtons();
    }

    Intent intent = getIntent();
    boolean showTutorialOnStart = intent.getBooleanExtra(SHOW_TUTORIAL_POPUP_KEY, false);
    // With no existing tutorial fragment and no request, tutorialFragment stays null, but the next
    // condition short-circuits on showTutorialOnStart first, so it is never dereferenced.
    TutorialFragment tutorialFragment = (TutorialFragment)fm.findFragmentByTag(TutorialFragment.TAG);
    if (tutorialFragment == null)
    {
      if (showTutorialOnStart)
      {
        tutorialFragment = TutorialFragment.newInstance(true);
      }
    }
    if (showTutorialOnStart && !tutorialFragment.isAdded())
    {
      tutorialFragment.show(fm, TutorialFragment.TAG);
      intent.putExtra(SHOW_TUTORIAL_POPUP_KEY, false);
    }
  }

  @Override
  protected void onResume() {
    // Memory with items shows the panel at once (duration 0) and hides the empty label; with empty
    // memory only the editor's top limit is set to the drop zone height. Both run posted so that
    // measured sizes are available.
    super.onResume();
    // setup drop zone top limit here depending on whether Memory is Empty
    final WeakReference<MainActivity> mainActivityRef = new WeakReference<>(this);
    if (hasMemoryItems()) {
      mMemoryPanel.post(() -> {
        final MainActivity activity = mainActivityRef.get();
        if (activity == null) {
          return;
        }
        activity.findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.GONE);
        activity.animateMemoryPanel(true, 0);
      });
    } else  {
      mDropZone.post(() -> {
        final MainActivity activity = mainActivityRef.get();
        if (activity == null) {
          return;
        }
        if (activity.mEditorFragment != null)
          activity.mEditorFragment.setTopLimit(activity.mDropZone.getMeasuredHeight());
      });
    }
  }

  /**
   * Long-click handler on the fraction toggle that opens a popup with one row per notation and
   * consumes the long click by returning true.
   */
  private boolean showAvailableNotations(@NotNull View v) {
    final View popupView = getLayoutInflater().inflate(R.layout.fraction_mode_popup_menu, null);
    final PopupWindow popupWindow = new PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT, true);
    popupWindow.setOutsideTouchable(true);
    popupWindow.setFocusable(true);
    popupWindow.setElevation(4f);
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

    // Show popup menu above the View
    popupView.measure(WRAP_CONTENT,WRAP_CONTENT);

    String currentFractionMode;
    boolean isDecimalAvailable;
    boolean isRationalAvailable;
    boolean isMixedAvailable;
    // The current mode and the three availability flags are read together under the Settings
    // monitor so they describe one consistent state.
    synchronized (mSettings) {
      currentFractionMode = mSettings.getCurrentFractionMode();
      isDecimalAvailable = mSettings.isDecimalNotationAvailable();
      isRationalAvailable = mSettings.isRationalNotationAvailable();
      isMixedAvailable = mSettings.isMixedNotationAvailable();
    }

    // decimal mode
    final View decimalMode = popupView.findViewById(R.id.fraction_decimal);
    // Each row is enabled only when its notation is available and selected when it is the current
    // mode; a click stores the mode, refreshes the toggle label, converts the content if needed
    // and closes the popup.
    decimalMode.setEnabled(isDecimalAvailable);
    decimalMode.setSelected(currentFractionMode.equals("decimal"));
    decimalMode.setOnClickListener(
        view -> {
          setCurrentFractionMode("decimal");
          convertIfNeeded();
          popupWindow.dismiss();
        });

    // rational mode
    final View rationalMode = popupView.findViewById(R.id.fraction_rational);
    rationalMode.setEnabled(isRationalAvailable);
    rationalMode.setSelected(currentFractionMode.equals("rational"));
    rationalMode.setOnClickListener(
        view -> {
          setCurrentFractionMode("rational");
          convertIfNeeded();
          popupWindow.dismiss();
        });

    // mixed mode
    final View mixedMode = popupView.findViewById(R.id.fraction_mixed);
    mixedMode.setEnabled(isMixedAvailable);
    mixedMode.setSelected(currentFractionMode.equals("mixed"));
    mixedMode.setOnClickListener(
        view -> {
          setCurrentFractionMode("mixed");
          convertIfNeeded();
          popupWindow.dismiss();
        });

    popupWindow.showAsDropDown(v, 0, -popupView.getMeasuredHeight());
    return true;
  }

  /**
   * Stores the chosen notation and immediately refreshes the angle, fraction and calculate
   * controls.
   */
  private void setCurrentFractionMode(@NotNull String itemTitle) {
    mSettings.setFractionMode(itemTitle);
    invalidateMathControls();
  }

  @Override
  public boolean onDragAndDropRequested(float x, float y)
  {
    // Returns true on failure, meaning the drag source type was OTHER; a drag already in progress
    // is cancelled before the new one starts.
    boolean failure = false;
    if (mDragAndDropController != null)
    {
      boolean isDragging = mDragAndDropController.isDragging();
      if (isDragging)
      {
        mDragAndDropController.cancelDragAndDrop();
      }
      if (mDragAndDropController.startDragAndDrop(x, y) == DragSourceType.OTHER)
      {
        failure = true;
      }
      if (failure)
      {
        Toast.makeText(this, getString(R.string.dnd_invalid_source), Toast.LENGTH_LONG)
          .show();
      }
    }

    return failure;
  }

  @Override
  public void onEditorContentChanged()
  {
    // Called on every editor content change; all work runs on the background thread so the UI
    // thread is not blocked by the waitForIdle, paste, convert and export calls below.
    mBackgroundTaskHandlerThread.executeAsync(
        () ->
        {
          // A fresh history part is created for each pass; if creation fails the pass ends before
          // the try block, so the finally cleanup never sees a null part.
          final String historyPartId = mHistoryStorage.getNewContentPackageName();
          ContentPart historyPart = mHistoryStorage.createNewContentPart(historyPartId);
          if (historyPart == null)
          {
            return;
          }
          try
          {
            final boolean isEditorEmpty;
            final String undoRedoId;
            final boolean undoRedoIdIsKnown;
            EditorViewModel editorViewModel = mEditorViewModel;
            if(editorViewModel == null)
            {
              // editor closed
              return;
            }

            final Editor editor;
            // The editor is read and copied while holding the view model's monitor. A missing editor
            // returns early, as does empty, closed or part-less content after resetting the
            // available notations, so none of it reaches the history editor.
            synchronized (editorViewModel) {
               editor = mEditorViewModel != null ? mEditorViewModel.getEditor() : null;
               if (editor == null)
               {
                  undoRedoId = null;
                  undoRedoIdIsKnown = false;
                  return;
               }
              else
               {
                 // Undo, redo, clear and share states are refreshed on every change, even when the
                 // content is empty, before the empty check returns.
                 updateEditorButtons();
                 isEditorEmpty = editorViewModel.isEmpty() || editor.isClosed() ||
                     editor.getPart() == null;
                 if (isEditorEmpty) {
                   updateAvailableNotations(null);
                   return;
                 }
                 // The id of the current undo stack position identifies this state of the content;
                 // a known id means it was already processed, so the notations are updated but
                 // history is not touched.
                 undoRedoId = editor.getUndoRedoIdAt(editor.getUndoStackIndex());
                 undoRedoIdIsKnown = mUndoIds.contains(undoRedoId);
                 editor.waitForIdle();
               editor.copy(null);
            }
            }
            // The copied content is pasted into the scratch history editor so that conversion and
            // export never change the user's editor.
            mHistoryEditor.setPart(historyPart);
            mHistoryEditor.paste(0f, 0f);
            mHistoryEditor.waitForIdle();

            // The flag is true when the root block's conversion state does not contain
            // HANDWRITING; it is read before the DIGITAL_EDIT conversion on the next line changes
            // that state.
            final boolean isHandwritten = !mHistoryEditor.getRootBlock().getConversionState().contains(ConversionState.HANDWRITING);
            mHistoryEditor.convert(null, ConversionState.DIGITAL_EDIT);
            mHistoryEditor.waitForIdle();

            String jiixStr = null;
            try
            {
              // A failed JIIX export leaves jiixStr null; the JIIX parsed from it is then passed
              // on, and updateAvailableNotations treats a null JIIX as having no notations.
              jiixStr = mHistoryEditor.export_(null, MimeType.JIIX);
            }
            catch (IOException | IllegalStateException e)
            {
              Log.e(TAG, "Failed to export block as JIIX or latex", e);
            }
            JIIX jiix = JIIX.fromString(jiixStr);
            updateAvailableNotations(jiix);
            if (undoRedoIdIsKnown)
            {
              return;
            }
            // When the editor can neither undo nor redo, the stack has been reset, so the known
            // ids are dropped and the set does not grow across cleared sessions.
            if (!(mEditorFragment.canUndo() || mEditorFragment.canRedo()))
            {
              mUndoIds.clear();
            }
            if (mHistory == null)
            {
              return;
            }
            try
            {
              String latex = mHistoryEditor.export_(null, MimeType.LATEX);
              // Both a parsed JIIX and a non-empty LaTeX string are needed to touch history.
              if (!(jiix == null || TextUtils.isEmpty(latex)))
              {
                Entry expressionToHistory = mHistory.getEntryFromLatex(latex);
                boolean recognizedWithHwr = false;
                boolean expressionAlreadyInHistory = false;
                if (expressionToHistory != null)
                {
                  expressionAlreadyInHistory = true;
                }
                if (jiix.hasGenerated())
                {
                  recognizedWithHwr = true;
                }
                boolean doNotAddIncompleteExpressionToHistory = latex.contains(QUESTION_MARK_LATEX);
                // A new entry is saved only when the JIIX reports generated content, the
                // handwriting flag is set, the LaTeX has no question mark and no entry with this
                // LaTeX exists. An existing entry that is not the most recent just gets its
                // timestamp refreshed.
                if (recognizedWithHwr && isHandwritten && !doNotAddIncompleteExpressionToHistory && !expressionAlreadyInHistory)
                {
                  saveToHistory(latex, historyPartId);
                }
                else if (expressionAlreadyInHistory && !mHistory.isMostRecent(expressionToHistory))
                {
                  mHistory.updateTimestamp(expressionToHistory);
                }
              }
            }
            catch (IOException e)
            {
              Log.e(TAG, "Failed to export block as JIIX or latex", e);
            }

            // The id is recorded after the history check, including after a LaTeX export failure,
            // but not when mHistory is null because of the earlier return.
            mUndoIds.add(undoRedoId);
          }
          finally
          {
            // Runs on every exit from the try block, including the early returns for a missing
            // editor or empty content, so the scratch editor is detached and the part and its
            // package are closed on each pass.
            mHistoryEditor.setPart(null);
            historyPart.getPackage().close();
            historyPart.close();
          }
        }
    );
  }

  @Override
  public void onEditorReady(Editor editor) {
    // The drag controller needs both the live editor and its view; without an editor fragment
    // neither is set.
    if (mEditorFragment != null) {
      mDragAndDropController.setEditor(editor);
      mDragAndDropController.setEditorView(mEditorFragment.getView());
    }
  }

  // The history part is saved with the configuration matching the current middle dot setting.
  private void saveToHistory(String latex, String historyPartId)
  {
    if (mEditorFragment == null || mHistory == null)
    {
      return;
    }

    // The history editor's configuration name is switched to match the middle-dot setting before
    // the entry is added; for example, with the setting on, any name other than
    // CALCULATOR_CONF_NAME is replaced by it. The setString is skipped when the name already
    // matches.
    boolean hasMiddleDot = mSettings.getMiddleDot();
    Configuration conf = mHistoryEditor.getConfiguration();
    String confName = hasMiddleDot? Settings.CALCULATOR_CONF_NAME: Settings.CALCULATOR_NO_MIDDLE_DOT_CONF_NAME;
    if(!conf.getString("math.configuration.name", Settings.CALCULATOR_CONF_NAME).equals(confName))
      conf.setString("math.configuration.name", confName);

    boolean isMiddleDotExpression = latex.contains(MIDDLE_DOT_LATEX);
    // The entry records whether its LaTeX contains the middle-dot command, which openHistoryEntry
    // later checks against the current setting.
    mHistory.addToHistory(historyPartId, latex, isMiddleDotExpression);

    ContentPart historyPart = mHistoryEditor.getPart();
    mHistoryStorage.save(historyPart);
    // The history entry is invalidated only when its image file was written, so the entry is
    // refreshed with an image.
    if (mImageStorage.createImageOnFileSystem(mHistoryEditor, mHistoryEditor.getRootBlock(), historyPartId, ImageStorage.ImageType.HISTORY))
    {
      mHistory.invalidate(historyPartId);
    }
  }

  @Override
  public void onDragAndDropStarted()
  {
    // An empty memory panel is normally hidden, so it is shown at drag start to give the user a
    // drop target; editor input is disabled for the length of the drag.
    if (mMemory.isEmpty())
    {
      animateMemoryPanel(true);
    }
    if (mEditorFragment != null) {
      mEditorFragment.setInputEnabled(false);
    }
  }

  @Override
  public void onDragAndDropEnded(DragAndDropArea area, float dropX)
  {
    if (area == DragAndDropArea.MEMORY)
    {
      if (mMemory.canDrop())
      {

        // The insert index starts past the last visible child. The loop takes the first visible
        // child whose horizontal center, measured from the drop zone's left edge, is at or right
        // of dropX. Example: children 80 px wide at offsets 0 and 100 have centers 40 and 140;
        // dropX 120 passes the first and stops at the second, giving that child's adapter
        // position.
        int targetIndex = mMemoryList.getChildCount();
        int[] pos = new int[2];
        mDropZone.getLocationOnScreen(pos);
        int memoryPaneleft = pos[0];
        for (int i = 0; i < targetIndex; i++)
        {
          View view = mMemoryList.getChildAt(i);
          view.getLocationOnScreen(pos);
          if (dropX <= pos[0] - memoryPaneleft + view.getMeasuredWidth() / 2)
          {
            targetIndex = mMemoryList.getChildAdapterPosition(view);
            break;
          }
        }

        boolean memoryWasEmpty = mMemory.isEmpty();
        // drop returns the position where the item landed, which the list then scrolls to so the
        // new item is visible.
        int positionDropped = mMemory.drop(targetIndex);
        boolean memoryEmpty = mMemory.isEmpty();
        if (memoryWasEmpty && !memoryEmpty) {
          findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.GONE);
        }
        mMemoryAdapter.swapData(mMemory.getAllItems());
        if (memoryWasEmpty)
        {
          mMemoryList.setVisibility(View.VISIBLE);
        }
        mMemoryList.scrollToPosition(positionDropped);
      }
      else
      {
        Toast.makeText(this, getString(R.string.dnd_duplicate_memory_entry), Toast.LENGTH_LONG)
            .show();
      }
    }
    // After any drop, a still-empty memory hides the panel shown at drag start; otherwise the
    // focus highlight set by onMemoryDragged is cleared. Editor input is always re-enabled.
    if (mMemory.isEmpty()) {
      animateMemoryPanel(false);
    }
    else
    {
      setFocusedMemoryEntry(null);
    }
    if (mEditorFragment != null) {
      mEditorFragment.setInputEnabled(true);
    }
  }

  /**
   * Uses the resource duration; onResume calls the two-argument form with 0 to skip the animation.
   */
  public void animateMemoryPanel(boolean show)
  {
    animateMemoryPanel(show, getResources().getInteger(R.integer.memory_animation_duration));
  }

  private void animateMemoryPanel(final boolean show, int duration)
  {
    final int visibility = show ? View.VISIBLE : View.INVISIBLE;
    // isShown is compared with the target state so that showing a visible panel or hiding a hidden
    // one does nothing; this keeps the drop zone height from being grown or shrunk twice.
    if (show == mMemoryPanel.isShown())
    {
      return;
    }

    final Transition transition = new AutoTransition();
    transition.setDuration(duration);
    transition.setInterpolator(new AccelerateInterpolator());
    transition.addListener(new TransitionListenerAdapter()
    {
      @Override
      public void onTransitionStart(@NonNull Transition transition)
      {
        // The panel becomes visible at the start of a show and invisible only at the end of a
        // hide, so it is on screen for the whole animation in both directions; the listener
        // removes itself after one run.
        if (show)
        {
          mMemoryPanel.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onTransitionEnd(@NonNull Transition transition)
      {
        if (!show)
        {
          mMemoryPanel.setVisibility(View.INVISIBLE);
        }
        transition.removeListener(this);
      }
    });

    final ConstraintLayout constraintLayout = findViewById(R.id.activity_main);
    final View dropZone = findViewById(R.id.drop_zone);
    final int memoryPanelHeight = mMemoryPanel.getMeasuredHeight();
    int dropZoneHeight = dropZone.getMeasuredHeight();
    final ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(constraintLayout);
    // The drop zone grows by the panel height to show it and shrinks by the same to hide it.
    // Example: a 200 px drop zone and a 120 px panel give 320 when showing and 80 when hiding.
    final int targetHeightMemoryPanel = visibility == View.VISIBLE? dropZoneHeight+memoryPanelHeight : dropZoneHeight-memoryPanelHeight;
    constraintSet.constrainHeight(R.id.drop_zone, targetHeightMemoryPanel);

    // beginDelayedTransition must come before applyTo so that the constraint change is animated
    // rather than applied at once.
    TransitionManager.beginDelayedTransition(constraintLayout, transition);
    constraintSet.applyTo(constraintLayout);

    // The editor's top limit follows the new drop zone height.
    if (mEditorFragment != null)
      mEditorFragment.setTopLimit(targetHeightMemoryPanel);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // The drop zone claims down and pointer-down events so touches inside it do not reach views
    // beneath it; the listener is removed again in onStop.
    mDropZone.setOnTouchListener((view, motionEvent) ->
                                 {
                                   switch (motionEvent.getAction() & MotionEvent.ACTION_MASK)
                                   {
                                     case MotionEvent.ACTION_POINTER_DOWN:
                                     case MotionEvent.ACTION_DOWN:
                                       return true;
                                   }
                                   return false;
                                 });

    // The oldest memory item timestamp is passed to image cleanup, or the current time when memory
    // is empty. Example: items at times 50 and 30 with now 100 give 30.
    long now = ((CalculatorApplication)getApplication()).getClock().getTime();
    long oldestMemoryTimestamp = now;
    if (mMemory != null)
    {
      for (MemoryItem item : mMemory.getAllItems())
      {
        oldestMemoryTimestamp = Math.min(item.timestamp, oldestMemoryTimestamp);
      }
    }
    final long memoryImageTTL = oldestMemoryTimestamp;
    mBackgroundTaskHandlerThread.executeAsync(() -> mImageStorage.cleanMemoryImageStorage(memoryImageTTL));

    if (mRatingManager.shouldDisplayRatingDialog()) {
      mRatingManager.displayRatingDialog(getSupportFragmentManager());
    }
  }

  @Override
  protected void onStop()
  {
    mDropZone.setOnTouchListener(null);
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    // Closes the shared background thread; the next onCreate restarts it because it then reports
    // not ready.
    mBackgroundTaskHandlerThread.close();

    mMemoryAdapter.setListener(null);
    mSettings.unregisterListener(this);
    mClearBtn.setOnClickListener(null);
    mRedoBtn.setOnClickListener(null);
    mUndoBtn.setOnClickListener(null);
    mAngleUnitToggle.setOnClickListener(null);
    mFractionModeToggle.setOnClickListener(null);
    mCalculateTrigger.setOnClickListener(null);
    findViewById(R.id.main_touch_interceptor).setOnTouchListener(null);

    // The export editor is torn down in order: renderer closed, part detached, configuration
    // closed, editor closed. Each released object is registered with the leak watcher, and the
    // field is nulled so getExportEditor returns null afterwards.
    if (mExportEditor != null)
    {
      Renderer renderer = mExportEditor.getRenderer();
      if (renderer != null)
      {
        renderer.close();
        mRefWatcher.expectWeaklyReachable(
            renderer,
            "Export Editor's Renderer should be released on MainActivity destroy"
        );
      }

      mExportEditor.setPart(null);
      mExportEditor.getConfiguration().close();
      mExportEditor.close();
      mRefWatcher.expectWeaklyReachable(
          mExportEditor,
          "Export Editor should be released on MainActivity destroy"
      );
      mExportEditor = null;
    }

    if (mEditorFragment != null)
    {
      mEditorFragment.setEditorSettingsCallback(null);
    }

    if (mInkRecordingUIDelegate != null){
      mRefWatcher.expectWeaklyReachable(
          mInkRecordingUIDelegate,
          "InkRecording delegate should be released on MainActivity destroy"
      );

      getLifecycle().removeObserver(mInkRecordingUIDelegate);
      mInkRecordingUIDelegate = null;
    }

    // Any drag in progress is cancelled before the controller loses its editor, views and memory.
    if (mDragAndDropController.isDragging())
    {
      mDragAndDropController.cancelDragAndDrop();
    }
    mDragAndDropController.setEditor(null);
    mDragAndDropController.setEditorView(null);
    mDragAndDropController.setMemory(null);
    mDragAndDropController.setMemoryView(null);

    super.onDestroy();
  }

  private boolean hasMemoryItems()
  {
    return mMemory.getCount() > 0;
  }

  /**
   * Notations are reset before the settings are replayed, and each key is restored with math set
   * to false so controls are refreshed once at the end instead of once per key.
   */
  @SuppressWarnings("ConstantConditions")
  private void restoreAllUserSettings(@NonNull SharedPreferences preferences)
  {
    mSettings.updateAvailableNotations(null);
    String[] settingsKeys = ConfigurationExt.getAllUserSettingsKeys(this);
    for (String key : settingsKeys)
    {
      restoreUserSettings(preferences, key, false);
    }
    invalidateMathControls();
    invalidateIconButtons();
  }

  /**
   * Applies one preference key to Settings. The math flag asks for a control refresh, which only
   * happens for angle unit and fraction mode; decimals, approximation and unknown keys never
   * trigger one.
   */
  private void restoreUserSettings(@NonNull SharedPreferences preferences, @Nullable String key, boolean math)
  {
    boolean isMathRelatedSetting = true;
    if (getString(R.string.pref_decimals_shown_key).equals(key))
    {
      // The preference stores a zero-based index string, so the decimal count is the index plus
      // one; for example "2" gives 3 decimals.
      int decimalsShownIndex = Integer.parseInt(
          preferences.getString(key, Settings.getDefaultDecimalsIndex(this)));
      mSettings.setDecimalCount(decimalsShownIndex + 1);
      isMathRelatedSetting = false;
    }
    else if (getString(R.string.pref_approximation_key).equals(key))
    {
      int approximationIndex = Integer.parseInt(
          preferences.getString(key, Settings.getDefaultApproximationIndex(this)));
      mSettings.setApproximation(mSettings.isTruncatedApproximationIndex(approximationIndex));
      isMathRelatedSetting = false;
    }
    else if (getString(R.string.pref_angle_unit_key).equals(key))
    {
      mAngleUnitIsDegrees = preferences.getBoolean(key, Settings.isUnitDegreeByDefault());
      mSettings.setAngleUnit(mAngleUnitIsDegrees);
    }
    else if (getString(R.string.pref_fraction_mode_key).equals(key))
    {
      // The fraction mode is read with the same resource key and defaults to "decimal" when unset.
      String fractionModeLabel = preferences.getString(getString(R.string.pref_fraction_mode_key), "decimal");
      mSettings.setFractionMode(fractionModeLabel);
    }
    else
    {
      isMathRelatedSetting = false;
    }

    if (math && isMathRelatedSetting)
    {
      invalidateMathControls();
    }
  }

  /**
   * Does nothing without an editor fragment; otherwise undo and redo follow the fragment's stacks,
   * and clear and calculate are enabled only for non-empty content.
   */
  private void invalidateIconButtons()
  {
    if (mEditorFragment != null)
    {
      mUndoBtn.setEnabled(mEditorFragment.canUndo());
      mRedoBtn.setEnabled(mEditorFragment.canRedo());
      mClearBtn.setEnabled(!mEditorFragment.isEmpty());
      mCalculateTrigger.setEnabled(!mEditorFragment.isEmpty());
    }
  }

  private void invalidateMathControls()
  {
    String angleUnitLabel = getString(
        mAngleUnitIsDegrees ?
            R.string.editor_angle_degrees :
            R.string.editor_angle_radians);
    mAngleUnitToggle.setText(angleUnitLabel);

    String fractionModeLabel = mSettings.getFractionModeLabel();
    mFractionModeToggle.setText(fractionModeLabel);
    // The fraction toggle is only enabled when more than one notation is available, since cycling
    // needs at least two; the calculate button is hidden while auto-calculate is on.
    mFractionModeToggle.setEnabled(mSettings.getAvailableNotations().size() > 1);
    mCalculateTrigger.setVisibility(mAutoCalculate ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    outState.putStringArrayList(UNDO_IDS_KEY, new ArrayList<>(mUndoIds));
    outState.putString(MEMORY_KEY, mMemory.toJson());
    outState.putBoolean(SIDE_NAVIGATION_OPENED, mIsNavigationPanelOpened);
    // Stores true unless a configuration change is in progress, so onCreate re-reads preferences
    // after process death but reuses these bundle values after a rotation.
    outState.putBoolean(NEED_FULL_RESTORE, !isChangingConfigurations());
    outState.putBoolean(ANGLE_UNIT, mAngleUnitIsDegrees);
    outState.putCharSequence(FRACTION_MODE_LABEL, mFractionModeToggle.getText());
    outState.putBoolean(FRACTION_MODE_ENABLED, mFractionModeToggle.isEnabled());
    outState.putBoolean(AUTO_CALCULATE, mAutoCalculate);
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shareItem = menu.findItem(R.id.menu_share);
    // Share is disabled for empty content; the crash item is only visible when instrumented
    // features are enabled.
    if (shareItem != null && mEditorFragment != null)
    {
      shareItem.setEnabled(!mEditorFragment.isEmpty());
    }

    boolean instrumentedEnabled = getResources().getBoolean(R.bool.enable_instrumented_features);
    MenuItem crashItem = menu.findItem(R.id.menu_crash);
    crashItem.setVisible(instrumentedEnabled);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    if(id == android.R.id.home){
      toggleNavigationPanel(true);
      return true;
    }else if (id == R.id.menu_share)
    {
      shareContent();
      return true;
    } else if (id == R.id.menu_crash)
    {
      triggerCrash();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void triggerCrash()
  {
    boolean instrumentedEnabled = getResources().getBoolean(R.bool.enable_instrumented_features);
    // Throws only when the instrumented features flag is set; otherwise the menu action does
    // nothing.
    if (instrumentedEnabled) throw new RuntimeException("This crash was generated for debug purpose");
  }

  private void shareContent()
  {
    if (mEditorFragment == null)
    {
      return;
    }
    final Editor editor = mEditorFragment.getEditor();
    if (editor == null || editor.isClosed())
    {
      return;
    }

    // The share action is disabled while an export runs and re-enabled from the content's
    // emptiness when the export finishes or the dialog is cancelled.
    final View shareMenu = findViewById(R.id.menu_share);
    shareMenu.setEnabled(false);

    // With the resource flag, the user picks from every export type the editor supports; image
    // types go to the asynchronous image path, other types are exported as text on the UI thread
    // and shared through a chooser. Without the flag, PNG is used directly.
    if (getResources().getBoolean(R.bool.use_export_all_types))
    {
      ExportFormatChooserDialog.newInstance(editor.getSupportedExportMimeTypes(null), new ExportFormatChooserDialog.Callback()
      {
        @Override
        public void onFormatChosen(@NonNull MimeType exportMimeType)
        {
          if (exportMimeType.isImage())
          {
            showProgressSpinner(true);
            shareEditorContentAsImage(exportMimeType);
          }
          else
          {
            showProgressSpinner(true);
            try
            {
              String exportData = editor.export_(null, exportMimeType);
              ShareCompat.IntentBuilder.from(MainActivity.this)
                .setType(exportMimeType.getTypeName())
                .setText(exportData)
                .setChooserTitle(R.string.share_chooser_title)
                .startChooser();
            }
            catch (IOException e)
            {
              Log.e(TAG, "Error during " + exportMimeType.getName() + " export", e);
              ShareUtils.showShareError(MainActivity.this);
            }
            finally
            {
              shareMenu.setEnabled(mEditorFragment != null && !mEditorFragment.isEmpty());
              showProgressSpinner(false);
            }
          }
        }

        @Override
        public void onCancelled()
        {
          shareMenu.setEnabled(mEditorFragment != null && !mEditorFragment.isEmpty());
          showProgressSpinner(false);
        }
      }).show(getSupportFragmentManager(), ExportFormatChooserDialog.TAG);
    }
    else
    {
      shareEditorContentAsImage(MimeType.PNG);
    }
  }

  /**
   * Copies the current content on the UI thread and pastes it into the export editor. Rendering,
   * detaching and closing the temporary part run on the background thread, and the share or error
   * toast runs back on the UI thread. Missing editors throw instead of sharing nothing.
   */
  @UiThread
  private void shareEditorContentAsImage(@NonNull MimeType mimeType)
  {
    final Editor editor = getEditor();
    if (editor == null)
    {
      throw new IllegalStateException("Editor not available");
    }
    editor.waitForIdle();
    editor.copy(null);

    final Editor exportEditor = mExportEditor;
    if (exportEditor == null)
    {
      throw new IllegalStateException("Export Editor not available");
    }

    final EditorViewModel editorViewModel = mEditorViewModel;
    final ContentPart exportPart = editorViewModel != null ? editorViewModel.createPart() : null;
    if (exportPart != null)
    {
      final String partId = exportPart.getId();
      exportEditor.setPart(exportPart);
      exportEditor.paste(0f, 0f);

      mBackgroundTaskHandlerThread.executeAsync(() ->
      {
        exportEditor.waitForIdle();

        boolean imageCreated = mImageStorage.createImageOnFileSystem(
            exportEditor,
            exportEditor.getRootBlock(),
            partId,
            ImageStorage.ImageType.HISTORY
        );

        exportEditor.setPart(null);
        // The temporary part is removed through the view model and closed after rendering; only
        // partId is used afterwards to build the share URI.
        editorViewModel.removePart(exportPart);

        exportPart.close();

        runOnUiThread(() ->
        {
          if (imageCreated)
          {
            // The current time is passed into the URI along with the part id and type.
            Uri uri = ExportContentProvider.getUri(partId, mimeType, System.currentTimeMillis());
            List<Uri> urisToShare = new ArrayList<>(1);
            urisToShare.add(uri);
            ShareUtils.shareContent(this, urisToShare, mimeType);
          }
          else
          {
            Toast.makeText(MainActivity.this, R.string.share_error_body, Toast.LENGTH_LONG)
                .show();
          }

          findViewById(R.id.menu_share)
              .setEnabled(mEditorFragment != null && !mEditorFragment.isEmpty());
          showProgressSpinner(false);
        });
      });
    }
  }

  private void onUndoClicked(View view)
  {
    // Undo runs on the background thread; an IllegalStateException is logged and recorded in
    // Crashlytics instead of crashing the app.
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      final EditorFragment editorFragment = mEditorFragment;
      if (editorFragment == null)
      {
        return;
      }
      try
      {
        editorFragment.undo();
      }
      catch (IllegalStateException e)
      {
        Log.e(
            TAG,
            "Unexpected desync in canUndo/undo",
            e
        );
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    },
                                              true);
  }

  private void onRedoClicked(View view)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      final EditorFragment editorFragment = mEditorFragment;
      if (editorFragment == null)
      {
        return;
      }
      try
      {
        editorFragment.redo();
      }
      catch (IllegalStateException e)
      {
        Log.e(
            TAG,
            "Unexpected desync in canRedo/redo",
            e
        );
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    },
                                              true);
  }

  private void onClearClicked(View view)
  {
    mBackgroundTaskHandlerThread.executeAsync(this::clear, true);
  }

  private void onCalculateClicked(View view)
  {
    // Calculate always converts; the toggles below use convertIfNeeded, which skips empty or
    // already converted content.
    mBackgroundTaskHandlerThread.executeAsync(this::convert, true);
  }

  private void onAngleUnitToggle(View view)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      // The flag is flipped and stored on the background thread, and the conversion is posted back
      // to the UI thread.
      mAngleUnitIsDegrees = !mAngleUnitIsDegrees;
      mSettings.setAngleUnit(mAngleUnitIsDegrees);
      runOnUiThread(this::convertIfNeeded);
    },
                                              true);
  }

  private void onFractionModeToggle(View view)
  {
    mBackgroundTaskHandlerThread.executeAsync(() -> {
      String currentFractionMode = mSettings.getCurrentFractionMode();
      final List<String> notations = mSettings.getAvailableNotations();
      // Notations cycle in list order and wrap around. Example: with [decimal, rational, mixed]
      // and current mixed, (2 + 1) % 3 = 0 selects decimal; a current mode missing from the list
      // gives index -1 and so selects the first entry.
      int smartIndex = notations.indexOf(currentFractionMode);
      String newMode = notations.get((smartIndex + 1) % notations.size());

      runOnUiThread(
          () -> {
            setCurrentFractionMode(newMode);
            convertIfNeeded();
          }
                   );
    },
                                              true);
  }

  private void convertIfNeeded()
  {
    if (mEditorFragment != null && !mEditorFragment.isEmpty() && !mEditorFragment.isConverted())
    {
      convert();
    }
  }

  private void convert()
  {
    if (mEditorFragment == null)
    {
      return;
    }
    // Any exception from the fragment's convert is logged and swallowed so a failed conversion
    // does not end the caller's task.
    try
    {
      mEditorFragment.convert();
    }
    catch (Exception e)
    {
      Log.e(TAG, "Error while converting", e);
    }
  }

  private void clear()
  {
    // Clearing also requires a history editor, so without a history bundle the clear button has no
    // effect.
    if (mEditorFragment != null && mHistoryEditor != null)
    {
      mEditorFragment.clear();
    }
  }

  private void updateEditorButtons()
  {
    // Called from the background content-change task, so the menu and button refresh is posted to
    // the UI thread.
    runOnUiThread(() -> {
      invalidateOptionsMenu();
      invalidateIconButtons();
    });
  }

  private void updateAvailableNotations(JIIX jiix)
  {
    // Notations are only passed on when the JIIX reports generated content and lists notations; in
    // every other case, including a null JIIX, null is stored.
    final boolean recognizedWithHwr = jiix != null && jiix.hasGenerated();
    Collection<String> intersections = jiix != null? jiix.availableNotations: null;
    ArrayList<String> list = (recognizedWithHwr && intersections != null)? new ArrayList<>(intersections): null;
    mSettings.updateAvailableNotations(list);

    runOnUiThread(this::invalidateMathControls);
  }

  @Override
  public void onAutoCalculateChanged(boolean autoCalculate)
  {
    mAutoCalculate = autoCalculate;
    invalidateMathControls();
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key)
  {
    // Crash report and analytics keys are forwarded to the application with the resource id of the
    // key that changed; every other key goes to restoreUserSettings with control refresh
    // requested.
    int keyUpdated = 0;
    if (getString(R.string.pref_crash_reports_key).equals(key))
    {
      keyUpdated = R.string.pref_crash_reports_key;
    }
    else if (getString(R.string.pref_app_analytics_key).equals(key))
    {
      keyUpdated = R.string.pref_app_analytics_key;
    }

    if (keyUpdated != 0)
    {
      ((CalculatorApplication)getApplication()).setupAnalytics(mSettings.isAppAnalyticsEnabled(), mSettings.isCrashReportsEnabled(), keyUpdated);
    }
    else {
      restoreUserSettings(preferences, key, true);
    }
  }

  public Editor getEditor()
  {
    return mEditorFragment != null ? mEditorFragment.getEditor() : null;
  }

  @Nullable
  public Editor getExportEditor()
  {
    return mExportEditor;
  }

  public Memory getMemory()
  {
    return mMemory;
  }

  public MemoryAdapter getMemoryAdapter()
  {
    return mMemoryAdapter;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onMemorySelected(MemoryItem memoryItem, View memoryView)
  {
    // The item is highlighted first. From API 23 a floating action mode is placed over the item's
    // on-screen bounds; older versions show a PopupMenu anchored to it. Closing either clears the
    // highlight.
    setFocusedMemoryEntry(memoryItem);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      ActionMode.Callback2 callback = new ActionMode.Callback2()
      {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
          mode.getMenuInflater().inflate(R.menu.memory_item_actions, menu);
          return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
          // Returning false reports that the menu was not changed on prepare.
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
          // The action mode is finished only when the action was handled, so unknown menu items
          // leave it open.
          final boolean handled = onMemoryAction(memoryItem, item);
          if (handled)
            mode.finish();
          return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
          setFocusedMemoryEntry(null);
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect)
        {
          super.onGetContentRect(mode, view, outRect);
          int[] location = new int[2];
          memoryView.getLocationOnScreen(location);
          outRect.set(location[0],
                      location[1],
                      location[0] + memoryView.getMeasuredWidth(),
                      location[1] + memoryView.getMeasuredHeight());
        }
      };
      startActionMode(callback, ActionMode.TYPE_FLOATING);
    }
    else
    {
      final PopupMenu popupMenu = new PopupMenu(this, memoryView);
      popupMenu.getMenuInflater().inflate(R.menu.memory_item_actions, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(menuItem -> onMemoryAction(memoryItem, menuItem));
      popupMenu.show();
      popupMenu.setOnDismissListener(menu -> {
        setFocusedMemoryEntry(null);
        popupMenu.setOnDismissListener(null);
      });
    }
  }

  /**
   * Returns true for copy, delete and delete all, and false for any other item. Deleting the last
   * item or deleting all hides the panel and shows the empty drop label again.
   */
  private boolean onMemoryAction(@NonNull MemoryItem memoryItem, MenuItem item)
  {
    boolean success = false;

    int id = item.getItemId();
    if(id == R.id.memory_item_action_copy)
    {
      final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
      // The item is converted to clip data with the clipboard type name from resources and placed
      // on the primary clipboard.
      final ClipData clip = memoryItem.toClipData(getString(R.string.uri_type_clipboard_name), false);
      clipboard.setPrimaryClip(clip);
      success = true;

    }
    else if (id == R.id.memory_item_action_delete)
    {
      mMemory.removeItem(memoryItem);
      mMemoryAdapter.swapData(mMemory.getAllItems());
      if (mMemory.isEmpty()) {
        animateMemoryPanel(false);
        findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.VISIBLE);
      }
      success = true;

    }
    else if (id == R.id.memory_item_action_delete_all)
    {
      mMemory.clear();
      mMemoryAdapter.swapData(mMemory.getAllItems());
      animateMemoryPanel(false);
      findViewById(R.id.memory_empty_drop_area_label).setVisibility(View.VISIBLE);
      success = true;
    }

    return success;
  }

  @Override
  public void onMemoryDragged(MemoryItem memoryItem, View view)
  {
    // The dragged item is highlighted until onDragAndDropEnded clears it.
    setFocusedMemoryEntry(memoryItem);
    mDragAndDropController.startDragAndDrop(memoryItem);
  }

  private void setFocusedMemoryEntry(MemoryItem focusedEntry)
  {
    mMemory.setSelectedEntry(focusedEntry);
    mMemoryAdapter.notifyDataSetChanged();
  }

  private void toggleNavigationPanel(boolean withTransition)
  {
    // Requests made during a running panel animation are dropped.
    if (mIsNavigationPanelAnimating){
      return;
    }

    if(mIsSideBySide) {
      final View navigationPanel = findViewById(R.id.navigation_panel);
      Guideline guideline =  findViewById(R.id.middle_guideline);
      ConstraintLayout constraintLayout = findViewById(R.id.side_by_side_layout);
      ConstraintSet constraintSet = new ConstraintSet();
      constraintSet.clone(constraintLayout);
      // The guideline is moved to the opposite position: to 0 when it currently sits right of 0
      // (panel open), otherwise to the side panel width. The opened flag itself is only flipped in
      // the animated path's onTransitionStart.
      constraintSet.setGuidelineBegin(R.id.middle_guideline, guideline.getRight() > 0 ? 0 : getResources().getDimensionPixelSize(R.dimen.side_panel_width));
      constraintSet.applyTo(constraintLayout);
      if (withTransition) {
        final Transition transition = new AutoTransition();
        transition.setDuration(getResources().getInteger(R.integer.sibe_by_side_animation_duration));
        transition.setInterpolator(new AccelerateInterpolator());
        transition.addListener(new TransitionListenerAdapter() {
          @Override
          public void onTransitionStart(@NonNull Transition transition) {
            mIsNavigationPanelAnimating = true;
            // The state flips when the animation starts, so the panel is made visible before it
            // slides in and is only hidden in onTransitionEnd after it slides out.
            mIsNavigationPanelOpened = !mIsNavigationPanelOpened;
            if (mIsNavigationPanelOpened) {
              navigationPanel.setVisibility(View.VISIBLE);
            }
            updateActionBarState();
          }

          @Override
          public void onTransitionEnd(@NonNull Transition transition) {
            // The editor width is adjusted only after the animation, when the guideline has
            // reached its new position.
            updateEditorSize();

            transition.removeListener(this);
            mIsNavigationPanelAnimating = false;

            if(!mIsNavigationPanelOpened){
              navigationPanel.setVisibility(View.INVISIBLE);
            }
          }
        });

        TransitionManager.beginDelayedTransition(constraintLayout, transition);
      } else {
        // The unanimated path does not flip mIsNavigationPanelOpened; callers set it first, as
        // onActivityResult does, and visibility follows it directly.
        navigationPanel.setVisibility(mIsNavigationPanelOpened ? View.VISIBLE : View.INVISIBLE);
        updateActionBarState();
        updateEditorSize();
      }
    }else{
      // In single-pane layouts the navigation opens as a separate activity whose result is handled
      // in onActivityResult.
      NavigationActivity.start(this, NAVIGATION_MENU_REQUESTED);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == NAVIGATION_MENU_REQUESTED){
      if(resultCode == NavigationActivity.OPEN_PART_RESULT_CODE)
      {
        final String id = data.getStringExtra(NavigationActivity.HISTORY_ENTRY_TO_OPEN_ID);
        boolean hasMiddleDot = data.getBooleanExtra(NavigationActivity.PART_TO_OPEN_HAS_MIDDLE_DOT, false);
        // Opening a chosen history entry is posted to the editor view so it runs on the UI thread
        // after the activity has resumed with its views.
        mEditorFragment.getView().post(() -> openHistoryEntry(id, hasMiddleDot));
      } else if (resultCode == NavigationActivity.SWITCH_TO_SIDE_BY_SIDE_RESULT_CODE) {
        // Switching to side-by-side marks the panel open before the unanimated toggle, so the
        // panel is shown at once.
        mIsNavigationPanelOpened = true;
        toggleNavigationPanel(false);
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void updateActionBarState(){
    final ActionBar actionBar = getSupportActionBar();
    // The hamburger is only shown while the navigation panel is closed.
    actionBar.setDisplayHomeAsUpEnabled(!mIsNavigationPanelOpened);
  }

  private void updateEditorSize() {
    final WeakReference<MainActivity> mainActivityRef = new WeakReference<>(this);
    runOnUiThread( () -> {
      final MainActivity activity = mainActivityRef.get();
      if (activity == null) {
        return;
      }
      Guideline guideline =  activity.findViewById(R.id.middle_guideline);
      int navigationPanelWidth = activity.findViewById(R.id.navigation_panel).getMeasuredWidth();
      View editorContainer = activity.findViewById(R.id.editor_container);
      ViewGroup.LayoutParams layoutParams = editorContainer.getLayoutParams();
      // The fixed editor width shrinks by the panel width when the guideline sits right of 0 and
      // grows by it otherwise. Example: a 1200 px editor with a 400 px panel becomes 800 when the
      // panel opens and 1200 again when it closes.
      int width = layoutParams.width + (guideline.getRight() > 0? -navigationPanelWidth : navigationPanelWidth);
      layoutParams.width = width;
      editorContainer.setLayoutParams(layoutParams);
    });
  }

  @Override
  public void onNavigationCloseRequest()
  {
    toggleNavigationPanel(true);
  }

  private void showProgressSpinner(boolean visible)
  {
    if (mProgressView != null)
    {
      mProgressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onTutorialRequested()
  {
    FragmentManager fm = getSupportFragmentManager();
    TutorialFragment tutorialFragment =
        (TutorialFragment)fm.findFragmentByTag(TutorialFragment.TAG);
    if (tutorialFragment == null)
    {
      tutorialFragment = TutorialFragment.newInstance(false);
    }

    setFragmentInNavigation(tutorialFragment);
  }

  @Override
  public void onSymbolListRequested()
  {
    FragmentManager fm = getSupportFragmentManager();
    SymbolListFragment symbolListFragment =
        (SymbolListFragment)fm.findFragmentByTag(SymbolListFragment.TAG);
    if (symbolListFragment == null)
    {
      symbolListFragment = SymbolListFragment.newInstance();
    }

    setFragmentInNavigation(symbolListFragment);
  }

  /**
   * Full-screen content is only pushed when the side-by-side navigation fragment is attached;
   * otherwise the request is ignored.
   */
  private void setFragmentInNavigation(@NonNull IFullScreenFragment fragment){
    if(mNavigationFragment != null && mNavigationFragment.isAdded()){
      mNavigationFragment.setFragmentFullScreen(fragment);
    }
  }

  @Override
  public void openHistoryEntry(@NonNull Entry entry)
  {
    openHistoryEntry(entry.getId(), entry.getHasMiddleDot());
  }

  public void openHistoryEntry(@NonNull String partId, boolean hasMiddleDot)
  {
    // An entry saved with the middle dot while the setting is off first asks the user to enable
    // the setting; otherwise the part is opened from history storage and copied into the editor.
    Runnable task = () -> {
      if (mHistory == null)
      {
        return;
      }
      if (hasMiddleDot && !mSettings.getMiddleDot())
      {
        runOnUiThread(() -> showMiddleDotAlert(partId));
      }
      else
      {
        if (mHistoryStorage == null)
        {
          return;
        }

        final ContentPart part = mHistoryStorage.openPart(partId);
        openPart(part);
      }
    };

    // On the main thread the task is handed to the background thread; on any other thread it runs
    // directly, so callers already in the background do not queue a second hop.
    if (Looper.myLooper() == getMainLooper())
    {
      mBackgroundTaskHandlerThread.executeAsync(task, true);
    }
    else
    {
      task.run();
    }
  }

  private void showMiddleDotAlert(@NonNull String partId)
  {
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.middle_dot_popup_title))
        .setMessage(getString(R.string.middle_dot_popup_body))
        .setCancelable(true)
        .setNegativeButton(getString(android.R.string.cancel), null)
        .setPositiveButton(
            getString(R.string.middle_dot_popup_enable),
            (dialog, which) -> {
              // Accepting the dialog turns the middle dot on before the part is opened on the
              // background thread, so the entry opens with the matching setting.
              mSettings.setMiddleDot(true);
              mBackgroundTaskHandlerThread.executeAsync(() -> {
                if (mHistoryStorage == null)
                {
                  return;
                }
                ContentPart part = mHistoryStorage.openPart(partId);
                openPart(part);
              }, true);
            }
                          )
        .show();
  }

  /**
   * The part is loaded into the scratch history editor, copied, and opened in the editor fragment
   * from the clipboard; the finally block closes the part and its package even when copying
   * throws.
   */
  private void openPart(ContentPart part)
  {
    try
    {
      if (mHistoryEditor != null)
      {
        mHistoryEditor.setPart(part);
        mHistoryEditor.waitForIdle();
        mHistoryEditor.copy(null);
        if (mEditorFragment != null)
        {
          mEditorFragment.openClipboardPart();
        }
        mHistoryEditor.setPart(null);
      }
    }
    finally
    {
      part.getPackage().close();
      part.close();
    }
  }

  @Override
  public void onActionModeStarted(ActionMode mode)
  {
    super.onActionModeStarted(mode);
    // The current action mode is kept so onTouchInterception can dismiss a floating one.
    mActionMode = mode;
  }

  @Override
  public void onActionModeFinished(ActionMode mode)
  {
    super.onActionModeFinished(mode);
    mActionMode = null;
  }

  private boolean onTouchInterception(View v, MotionEvent event)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // While a floating action mode is shown, the first touch anywhere finishes it and is
      // consumed, so the tap does not also reach the view underneath.
      if (mActionMode != null && mActionMode.getType() == ActionMode.TYPE_FLOATING)
      {
        mActionMode.finish();
        return true;
      }
    }

    return false;
  }

  @SuppressLint("RestrictedApi")
  @Override
  public void onSelectionModeStarted(SelectionMode selectionMode)
  {
    mSelectionMode = selectionMode;
    // The status bar color is saved and replaced only on the first start, so a repeated start does
    // not overwrite the saved color with the selection color.
    if(mOriginalStatusBarColor == 0) {
      mOriginalStatusBarColor = getWindow().getStatusBarColor();
      getWindow().setStatusBarColor(
          ResourcesCompat.getColor(getResources(),
                          R.color.history_selection_status_bar_color,
                          getTheme())
      );
    }

    findViewById(R.id.navigation_toolbar).setVisibility(View.GONE);
    NavigationFragment navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG);
    if (navigationFragment != null) {
      navigationFragment.hideBottomNavigation();
    } else {
      // Selection mode needs the navigation fragment to hide its bottom navigation; its absence
      // throws.
      throw new IllegalStateException("Unable to find NavigationFragmentTag");
    }
  }

  @Override
  public void onSelectionModeExited(SelectionMode selectionMode)
  {
    getWindow().setStatusBarColor(mOriginalStatusBarColor);
    mOriginalStatusBarColor = 0;
    mSelectionMode = null;

    findViewById(R.id.navigation_toolbar).setVisibility(View.VISIBLE);
    NavigationFragment navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentByTag(NavigationFragment.TAG);
    if (navigationFragment != null) {
      navigationFragment.showBottomNavigation();
    } else {
      throw new IllegalStateException("Unable to find NavigationFragmentTag");
    }
  }

  @Override
  public void onBackPressed()
  {
    // Back first ends an active selection mode and only otherwise falls back to the default
    // behavior.
    if (mSelectionMode != null)
    {
      mSelectionMode.finish();
    }
    else
    {
      super.onBackPressed();
    }
  }
}
