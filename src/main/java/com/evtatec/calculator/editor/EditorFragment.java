/*
 * Hosts a handwriting calculator editor and keeps it in step with the fragment lifecycle, app
 * settings and the host screen. onCreate takes the engine, settings and typefaces from the app
 * module and gets an activity-scoped EditorViewModel. onCreateView builds the view and input
 * controller, and onActivityCreated loads the editor on a background thread. The loaded editor
 * comes back through the view model callback set to onEditorReady, which wires view, renderer,
 * margins and input on the UI thread. onStart and onStop attach and detach listeners, and settings
 * changed while stopped are applied at the next start.
 */
package com.evtatec.calculator.editor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.evtatec.calculator.BackgroundTaskHandlerThread;
import com.evtatec.calculator.CalculatorApplication;
import com.evtatec.calculator.R;
import com.evtatec.calculator.di.CalculatorAppModule;
import com.evtatec.calculator.settings.Settings;
import com.evtatec.iink.ContentBlock;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.IEditorListener;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.ext.ContentBlockKtxKt;
import com.evtatec.iink.ext.jiix.JIIX;
import com.evtatec.iink.uireferenceimplementation.EditorView;
import com.evtatec.iink.uireferenceimplementation.FontMetricsProvider;
import com.evtatec.iink.uireferenceimplementation.IInputControllerListener;
import com.evtatec.iink.uireferenceimplementation.InputController;
import com.evtatec.util.Optional2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

import leakcanary.ObjectWatcher;

/**
 * Acts as preference listener, input-gesture listener (single tap, long press) and editor event
 * listener at once, and each role is registered only between onStart and onStop.
 */
public class EditorFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, IInputControllerListener, IEditorListener {

    public static final String TAG = "EditorFragment";

    private static final String STYLESHEET_ARG = "STYLESHEET";
    private static final String EDITOR_PATH_ARG = "EDITOR_PATH";

    /**
     * Implemented by the host; the boolean from onDragAndDropRequested is returned as this
     * fragment's long-press result.
     */
    public interface EditorCallback {
        void onEditorReady(@NonNull Editor editor);
        void onAutoCalculateChanged(boolean autoCalculate);
        void onEditorContentChanged();
        boolean onDragAndDropRequested(float x, float y);
    }

    /**
     * onCreate reads both values back with requireArguments, which throws if the fragment was
     * built without arguments, so instances should come from here.
     */
    @NonNull
    public static EditorFragment newInstance(@NonNull File editorPath, @NonNull String stylesheet) {
        final Bundle args = new Bundle();
        args.putString(STYLESHEET_ARG, stylesheet);
        args.putString(EDITOR_PATH_ARG, editorPath.getAbsolutePath());
        final EditorFragment fragment = new EditorFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private EditorView mEditorView;
    /**
     * Created in onCreateView; it gets its editor only in onEditorReady.
     */
    InputController mInputController;
    private Optional2<Engine> mEngine;
    private Settings mSettings;

    /**
     * Settings snapshot taken in onStop and compared in onStart; null at any other time.
     */
    private Bundle mStateBundle;
    /**
     * Only used on API levels below M, as the anchor the popup menu is placed against.
     */
    private View mMenuAnchorView;

    private EditorViewModel mViewModel;

    private String mStylesheet;
    private Map<String, Typeface> mTypefaces;

    private EditorCallback mEditorCallback;

    /**
     * A top limit asked for before the view exists is kept here; -1 means nothing is pending, so a
     * request of -1 itself cannot be kept.
     */
    private static final int INVALID_POSTPONED_TOP_LIMIT_UPDATE = -1;
    private int mPostponedTopLimitUpdate = INVALID_POSTPONED_TOP_LIMIT_UPDATE;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = requireArguments();

        CalculatorApplication application = (CalculatorApplication) requireActivity().getApplication();
        CalculatorAppModule appModule = application.getAppModule();

        ObjectWatcher refWatcher = appModule.getRefWatcher();

        mEngine = appModule.getMyScriptEngine();
        mSettings = appModule.getSettings();
        mTypefaces = appModule.getTypefaces();

        mStylesheet = args.getString(STYLESHEET_ARG);
        String editorPath = args.getString(EDITOR_PATH_ARG);

        // The provider is scoped to the activity, so the same view model, and the editor it holds,
        // is returned when this fragment is recreated in that activity.
        EditorViewModelFactory editorViewModelFactory = new EditorViewModelFactory(mEngine, editorPath, refWatcher);
        mViewModel = new ViewModelProvider(requireActivity(), editorViewModelFactory).get(EditorViewModel.class);
        mViewModel.setCallback(this::onEditorReady);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.editor_fragment, container, false);
        mEditorView = view.findViewById(com.evtatec.iink.uireferenceimplementation.R.id.editor_view);
        // The controller is built around the editor view here, but it has no editor until
        // onEditorReady runs.
        mInputController = new InputController(requireContext(), mEditorView);
        mEditorView.setTypefaces(mTypefaces);
        mMenuAnchorView = view.findViewById(R.id.editor_popup_anchor);

        // Applies a limit that setTopLimit stored while mEditorView was still null.
        if (mPostponedTopLimitUpdate != INVALID_POSTPONED_TOP_LIMIT_UPDATE) {
            setTopLimit(mPostponedTopLimitUpdate);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set again for a view made anew after onDestroyView cleared it.
        mViewModel.setCallback(this::onEditorReady);

        // The application must implement BackgroundTaskHandlerThread.Provider, or this cast
        // throws.
        BackgroundTaskHandlerThread.Provider application = (BackgroundTaskHandlerThread.Provider) requireActivity().getApplication();
        BackgroundTaskHandlerThread taskHandler = application.getBackgroundTaskHandlerThread();
        // The queued task holds only a weak reference, so it cannot keep the fragment alive; if
        // the fragment was collected, the task does nothing.
        WeakReference<EditorFragment> weakThis = new WeakReference<>(this);

        taskHandler.executeAsync(() -> {
            EditorFragment that = weakThis.get();
            if (that != null) {
                if (that.mViewModel != null) {
                    Resources resources = that.getResources();
                    DisplayMetrics displayMetrics = resources.getDisplayMetrics();

                    FontMetricsProvider fontMetricsProvider = new FontMetricsProvider(displayMetrics, that.mTypefaces);
                    // Runs on the handler thread; the loaded editor reaches this fragment only
                    // through the view model callback.
                    that.mViewModel.loadEditor(
                            that.mEngine,
                            that.mSettings.getMiddleDot(),
                            displayMetrics.xdpi,
                            displayMetrics.ydpi,
                            fontMetricsProvider,
                            that.mEditorView,
                            that.mStylesheet
                    );
                }
            }
        });
    }

    /**
     * May be called off the UI thread, so all work is posted to it, and it is dropped if the
     * fragment is no longer added. The view gets the editor first, then the host is told, the
     * renderer is reset to offset (0, 0) and scale 1, margins are pushed, input is wired, the view
     * is shown and this fragment starts listening for editor events.
     */
    private void onEditorReady(Editor editor) {
        requireActivity().runOnUiThread(() -> {
            if (!isAdded()) {
                return;
            }

            if (mEditorView != null) {
                mEditorView.setEditor(editor);
            }

            // Not null-checked here: the host is expected to call setEditorSettingsCallback before
            // the editor finishes loading.
            mEditorCallback.onEditorReady(editor);

            Renderer renderer = Objects.requireNonNull(editor.getRenderer());
            renderer.setViewOffset(0, 0);
            renderer.setViewScale(1);

            // Reads guideline positions from the laid-out view, which is why it runs after the
            // view exists.
            EditorMargins margins = computeMargins();
            mViewModel.updateMargins(editor, margins);

            mInputController.setEditor(editor);
            mInputController.setPalmRejection(mSettings.isPalmRejectionEnabled(), mSettings.isPalmRejectionLeftHanded());

            mEditorView.setVisibility(View.VISIBLE);
            addEditorListener(EditorFragment.this);
            // false keeps the view model from being told to notify on this first pass, though the
            // host still gets onAutoCalculateChanged.
            updateAutoCalculate(false);
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        addEditorListener(this);
        // Scrolling is turned off in the controller; input mode is 2 when the use-pen setting is
        // on, else 0.
        mInputController.setScrollEnabled(false);
        mInputController.setListener(this);
        mEditorView.setInputController(mInputController);
        mSettings.registerListener(this);
        mInputController.setInputMode(mSettings.getUsePen() ? 2 : 0);

        // Each saved flag is read with the current value as its default, so a missing key counts
        // as unchanged. Example: auto-calculate saved as true but now false, so
        // updateAutoCalculate() runs with notify set.
        if (mStateBundle != null) {
            boolean autoCalculate = mSettings.getAutoCalculate();
            if (mStateBundle.getBoolean(getString(R.string.pref_automatic_calculation_key), autoCalculate) != autoCalculate) {
                updateAutoCalculate();
            }

            boolean middleDot = mSettings.getMiddleDot();
            if (mStateBundle.getBoolean(getString(R.string.pref_middle_dot_key), middleDot) != middleDot) {
                updateMiddleDotSetting();
            }

            boolean leftHandedPalmRejection = mSettings.isPalmRejectionLeftHanded();
            // The palm rejection key holds the left-handed flag, so only a change of hand is
            // caught here.
            if (mStateBundle.getBoolean(getString(R.string.pref_palm_rejection_key), leftHandedPalmRejection) != leftHandedPalmRejection) {
                mInputController.setPalmRejection(mSettings.isPalmRejectionEnabled(), leftHandedPalmRejection);
            }

            // Cleared so a later start not preceded by a stop applies nothing again.
            mStateBundle = null;
        }
    }

    @Override
    public void onStop() {
        // save state
        mStateBundle = new Bundle();
        mStateBundle.putBoolean(getString(R.string.pref_automatic_calculation_key), mSettings.getAutoCalculate());
        mStateBundle.putString(getString(R.string.pref_decimals_shown_key), mSettings.getDecimalsNumber());
        mStateBundle.putString(getString(R.string.pref_approximation_key), mSettings.getApproximation());
        mStateBundle.putBoolean(getString(R.string.pref_middle_dot_key), mSettings.getMiddleDot());
        mStateBundle.putBoolean(getString(R.string.pref_use_pen_key), mSettings.getUsePen());
        mStateBundle.putBoolean(getString(R.string.pref_palm_rejection_key), mSettings.isPalmRejectionLeftHanded());

        // Detaching listener, controller and preference listener keeps events from arriving while
        // stopped.
        mInputController.setListener(null);
        mEditorView.setInputController(null);
        mSettings.unregisterListener(this);
        removeEditorListener(this);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // onDestroyView and onDestroy both clear the view model callback inside a lock on this
        // fragment; the editor is also cleared here, and onActivityCreated sets the callback again
        // for a new view.
        synchronized (this) {
            if (mViewModel != null) {
                mViewModel.setCallback(null);
                mViewModel.setEditor(null);
            }
        }
        if (mInputController != null) {
            mInputController.setHandleMotionEventListener(null);
            mInputController.setEditor(null);
            mInputController.setListener(null);
        }

        // After mEditorView is nulled, setTopLimit stores its value instead and onEditorReady
        // skips setting the view's editor.
        mEditorView.setInputController(null);
        mEditorView.setEditor(null);
        mEditorView.close();
        mEditorView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            mViewModel.setCallback(null);
        }

        // With mViewModel null the public queries fall back to defaults: canUndo, canRedo and
        // isConverted return false, isEmpty returns true, getEditor returns null.
        mEditorCallback = null;
        mViewModel = null;
        super.onDestroy();
    }

    /**
     * Shows the current content part id in a debug label, only when the editor_show_debug resource
     * is true; the text is set in a posted task that checks again that the fragment is still
     * added.
     */
    private void bindDebugView() {
        View view = getView();
        if (isAdded() && view != null) {
            Resources resources = getResources();
            final boolean showDebug = resources.getBoolean(R.bool.editor_show_debug);
            if (showDebug) {
                TextView debugView = view.findViewById(R.id.editor_item_partId);
                debugView.post(() -> {
                    ContentPart contentPart = null;
                    if (isAdded()) {
                        contentPart = mViewModel.getContentPart();
                    }
                    if (contentPart != null) {
                        debugView.setText(contentPart.getId());
                    }
                });
            }
        }
    }

    public void setEditorSettingsCallback(EditorCallback callback) {
        mEditorCallback = callback;
    }

    /**
     * Does nothing once mViewModel is null, such as after onDestroy.
     */
    private void addEditorListener(IEditorListener listener) {
        if (mViewModel != null) {
            mViewModel.addEditorListener(listener);
        }
    }

    private void removeEditorListener(IEditorListener listener) {
        if (mViewModel != null) {
           mViewModel.removeEditorListener(listener);
        }
    }

    public void undo() {
        if (mViewModel != null) {
            mViewModel.undo();
        }
    }

    public void redo() {
        if (mViewModel != null) {
            mViewModel.redo();
        }
    }

    public void clear() {
        if (mViewModel != null) {
            mViewModel.clear();
        }
    }

    public boolean canUndo() {
        return mViewModel != null && mViewModel.canUndo();
    }

    public boolean canRedo() {
        return mViewModel != null && mViewModel.canRedo();
    }

    /**
     * Unlike the other queries, this answers true when there is no view model.
     */
    public boolean isEmpty() {
        return mViewModel == null || mViewModel.isEmpty();
    }

    public boolean isConverted() {
        return mViewModel != null && mViewModel.isConverted();
    }

    @Nullable
    public Editor getEditor() {
        if (mViewModel != null) {
            return mViewModel.getEditor();
        }
        return null;
    }

    /**
     * Example: setTopLimit(120) before onCreateView stores 120, then onCreateView applies it,
     * which resets the pending value to -1.
     */
    public void setTopLimit(int topLimit) {
        if (mEditorView == null) {
            mPostponedTopLimitUpdate = topLimit;
        } else {
            mEditorView.setTopLimit(topLimit);
            mPostponedTopLimitUpdate = INVALID_POSTPONED_TOP_LIMIT_UPDATE;
        }
    }

    /**
     * Only detaches the controller from the view; the controller keeps its editor and settings for
     * when input is enabled again.
     */
    public void setInputEnabled(boolean enabled) {
        mEditorView.setInputController(enabled ? mInputController : null);
    }

    /**
     * Preference changes are dropped once the fragment is detached; keys are matched against
     * string resources and keys not listed here are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!isAdded()) {
            return;
        }

        if (getString(R.string.pref_use_pen_key).equals(key)) {
            boolean usePen = mSettings.getUsePen();
            mInputController.setInputMode(usePen ? 2 : 0);
        } else if (getString(R.string.pref_automatic_calculation_key).equals(key)) {
            updateAutoCalculate();
        } else if (getString(R.string.pref_middle_dot_key).equals(key)) {
            updateMiddleDotSetting();
        } else if (getString(R.string.pref_palm_rejection_key).equals(key)) {
            mInputController.setPalmRejection(mSettings.isPalmRejectionEnabled(), mSettings.isPalmRejectionLeftHanded());
        }
    }

    /**
     * Public path notifies; onEditorReady uses the private form with false.
     */
    public void updateAutoCalculate() {
        updateAutoCalculate(true);
    }

    /**
     * Pushes the current setting to the view model, refreshes editor state (which also raises
     * onEditorContentChanged) and then tells the host.
     */
    private void updateAutoCalculate(boolean notify) {
        final boolean autoCalculate = mSettings.getAutoCalculate();
        if (mViewModel != null) {
            mViewModel.setAutoCalculate(getString(R.string.pref_automatic_calculation_key), autoCalculate, notify);
        }
        updateEditorState();
        if (mEditorCallback != null) {
            mEditorCallback.onAutoCalculateChanged(autoCalculate);
        }
    }

    public void updateMiddleDotSetting() {
        if (mViewModel != null) {
            mViewModel.updateMiddleDotSetting(mSettings.getMiddleDot());
        }
        updateEditorState();
    }

    /**
     * Places the top and bottom guidelines in pixels and returns all four margins in dp. Example
     * at 2 px per dp with a 112 px action bar and 96 px icons: top is 96 + 112 + 96 = 304 px, or
     * 152 dp; bottom is 96 px, or 48 dp; a left guideline at 32 px gives 16 dp. Returns null when
     * the fragment has no view or is not added.
     */
    private EditorMargins computeMargins() {
        final View view = getView();
        if (isAdded() && view != null) {
            final TypedValue typedValue = new TypedValue();
            final Resources resources = getResources();
            final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            final Context context = requireContext();
            final int actionBarHeightPx;
            // If the theme defines no action bar size, no action bar height is added to the top
            // margin.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                actionBarHeightPx = TypedValue.complexToDimensionPixelSize(typedValue.data, displayMetrics);
            } else {
                actionBarHeightPx = 0;
            }
            final int toolbarIconDimension = resources.getDimensionPixelSize(R.dimen.toolbar_icon_size);
            final int bottomMarginPx = toolbarIconDimension;

            final int paletteTopMarginPx = toolbarIconDimension;
            final int paletteBottomMarginPx = toolbarIconDimension;
            // action bar height plus two toolbar icon heights
            final int contentTopMarginPx = paletteTopMarginPx + actionBarHeightPx + paletteBottomMarginPx;

            final Guideline topGuideline = view.findViewById(R.id.editor_util_area_top);
            final Guideline bottomGuideline = view.findViewById(R.id.editor_util_area_bottom);
            topGuideline.setGuidelineBegin(contentTopMarginPx);
            bottomGuideline.setGuidelineEnd(bottomMarginPx);

            // Pixels per dp, used to turn every pixel margin into dp.
            float densityPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, resources.getDisplayMetrics());
            Guideline leftGuideline = view.findViewById(R.id.editor_util_area_left);
            Guideline rightGuideline = view.findViewById(R.id.editor_util_area_right);
            // Side margins come from the guidelines' laid-out positions, so they read 0 before
            // layout.
            float leftMarginDp = leftGuideline.getLeft() / densityPixel;
            float rightMarginDp = (view.getWidth() - rightGuideline.getRight()) / densityPixel;
            return new EditorMargins(leftMarginDp, contentTopMarginPx / densityPixel, rightMarginDp, bottomMarginPx / densityPixel);
        }
        return null;
    }

    public void convert() {
        if (mViewModel != null) {
            mViewModel.convert();
        }
    }

    /**
     * Refreshes state after opening so the host hears of the change even when there is no view
     * model.
     */
    public void openClipboardPart() {
        if (mViewModel != null) {
            mViewModel.openClipboardPart();
        }
        updateEditorState();
    }

    /**
     * Returns true only when a menu was shown; it returns false with no view model, when hitBlock
     * throws (logged), when no block or a non-numeric block is hit, or when the block's JIIX holds
     * no number.
     */
    @Override
    public boolean onSingleTap(float x, float y) {
        if (mViewModel == null) {
            return false;
        }
        @Nullable ContentBlock block;
        try {
            block = mViewModel.hitBlock(x, y);
        } catch (Exception exception) {
            Log.e(TAG, "Error while hitting block at (" + x + ", " + y + ")", exception);
            return false;
        }
        @Nullable final ContentBlock contentBlock = block;
        if (contentBlock == null || !ContentBlockKtxKt.isNumeric(contentBlock)) {
            return false;
        }
        JIIX jiix = mViewModel.toJIIX(contentBlock);
        if (jiix == null || !jiix.hasNumber()) {
            return false;
        }
        Rect blockScreenRect = mViewModel.toScreenRect(contentBlock);
        // From API level M a floating action mode is placed over the block; older levels move the
        // invisible anchor view to the block's top-left corner and open a PopupMenu there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // use floating menu in recent android versions
            requireActivity().startActionMode(new ActionMode.Callback2() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater menuInflater = mode.getMenuInflater();
                    menuInflater.inflate(R.menu.editor_contextual_menu, menu);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
                    // The mode is finished before the item is handled, so the menu closes whatever
                    // the result.
                    mode.finish();
                    return onContextualMenuItemClicked(item, contentBlock);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                    super.onGetContentRect(mode, view, outRect);
                    // The block rectangle is shifted by the fragment view's position on screen
                    // before the floating menu uses it.
                    outRect.set(blockScreenRect);
                    int[] location = new int[2];
                    getView().getLocationOnScreen(location);
                    outRect.offset(location[0], location[1]); // offset x,y with top left view corner
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // false tells the framework the menu was not changed.
                    return false;
                }
            }, ActionMode.TYPE_FLOATING);
        } else {
            mMenuAnchorView.setX(blockScreenRect.left);
            mMenuAnchorView.setY(blockScreenRect.top);
            // The anchor stays invisible so only the popup is seen.
            mMenuAnchorView.setVisibility(View.INVISIBLE);
            PopupMenu popupMenu = new PopupMenu(requireContext(), mMenuAnchorView, Gravity.CENTER);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.editor_contextual_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> onContextualMenuItemClicked(item, contentBlock));
            popupMenu.show();
        }

        return true;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        // Long press is handed to the host; false when no host callback is set.
        return mEditorCallback != null && mEditorCallback.onDragAndDropRequested(x, y);
    }

    /**
     * Only copy_as_text does work: the block's text becomes both label and content of a plain-text
     * clip on the system clipboard. Null or empty text, a detached fragment, no view model or any
     * other item id returns false.
     */
    public boolean onContextualMenuItemClicked(MenuItem item, final ContentBlock contentBlock) {
        if (!isAdded()) {
            return false;
        }
        if (mViewModel == null) {
            return false;
        }
        if (item.getItemId() == R.id.copy_as_text) {
            String text = mViewModel.toText(contentBlock);
            if (text == null || text.isEmpty()) {
                return false;
            }
            ClipData clip = ClipData.newPlainText(text, text);
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(clip);

            return true;
        }
        Snackbar.make(requireView(), "Not yet implemented", 2000).show();
        return false;
    }

    /**
     * Refreshes the view model's state, then tells the host the content changed; auto-calculate,
     * middle dot, clipboard opening and editor content events all come through here.
     */
    public void updateEditorState() {
        if (mViewModel != null) {
            mViewModel.updateEditorState();
        }

        if (mEditorCallback != null) {
            mEditorCallback.onEditorContentChanged();
        }
    }

    @Override
    public void partChanging(@NonNull Editor e, @Nullable ContentPart oldPart, @Nullable ContentPart newPart) {
        // Nothing to do here
    }

    /**
     * Updates the debug label and tells the host, without the view model refresh that
     * contentChanged does.
     */
    @Override
    public void partChanged(Editor activeEditor) {
        bindDebugView();

        if (mEditorCallback != null) {
            mEditorCallback.onEditorContentChanged();
        }
    }

    /**
     * The block ids are not used: any content change triggers a full state refresh.
     */
    @Override
    public void contentChanged(Editor editor, String[] blockIds) {
        updateEditorState();
    }

    @Override
    public void onError(Editor editor, String blockId, String message) {
        // Editor errors are only logged; nothing is shown to the user.
        Log.e(TAG, "Failed to edit block '" + blockId + "': " + message);
    }
}
