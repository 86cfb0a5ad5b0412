/*
 * Shows the history as a flat list of date headers and entry rows, rebuilt by refresh from the
 * history's entries each time it changes. The history's listener may fire on a background thread,
 * so each change is posted to the main thread before refresh runs. Selection lives in selectedIds
 * and is copied onto fresh Entry copies at every refresh. Deletions mark entries in the
 * background, and the snackbar either undoes the mark or completes the delete when it goes away.
 * Thumbnails are requested per bound row and shown only if the row still holds the same entry.
 */
package com.evtatec.calculator.history

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.evtatec.calculator.BackgroundTaskHandlerThread
import com.evtatec.calculator.CalculatorApplication
import com.evtatec.calculator.R
import com.evtatec.calculator.export.ExportContentProvider
import com.evtatec.calculator.navigation.NavigationFragment
import com.evtatec.calculator.util.ImageStorage
import com.evtatec.calculator.util.ShareUtils
import com.evtatec.iink.MimeType

/**
 * The history tab: entries newest first under date headers, with their thumbnails, or an empty
 * state. A tap opens the entry through the owning activity; a long press starts a selection mode
 * to share or delete entries, a deletion being undoable from a snackbar.
 */
class HistoryFragment : NavigationFragment.ScrollableNavigationFragment, Fragment() {

    interface IHistoryActionCallback {
        fun openHistoryEntry(entry: Entry)
    }

    companion object {
        const val TAG = "HistoryFragment"

        @JvmStatic
        fun newInstance(): HistoryFragment = HistoryFragment()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * History tells its listeners on whichever thread made the change, here usually the background
     * thread, so the refresh is posted to the main looper.
     */
    private val historyListener = History.HistoryListener { mainHandler.post { refresh() } }
    private val adapter = HistoryAdapter()

    /**
     * Null when the application has no engine; every history action then does nothing and the list
     * shows the empty state.
     */
    private var historyBundle: HistoryBundle? = null
    private var imageStorage: ImageStorage? = null
    private var actionCallback: IHistoryActionCallback? = null

    private var list: RecyclerView? = null
    private var emptyState: View? = null
    private var snackbarAnchor: View? = null

    private var selectionMode: SelectionMode? = null
    private val selectedIds = mutableSetOf<String>()
    // The entries shown, newest first.
    private var shownEntries = listOf<Entry>()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val application = requireActivity().application
        // The application must implement HistoryDataProvider and ImageStorage.Provider, or these
        // casts throw.
        historyBundle = (application as HistoryDataProvider).historyBundle
        // Started here too, as MainActivity does, for a tab restored before MainActivity.
        imageStorage = (application as ImageStorage.Provider).imageStorage.also {
            if (!it.isReady) it.start()
        }
        // When the activity does not implement the callback, taps outside selection mode do
        // nothing.
        actionCallback = activity as? IHistoryActionCallback
        if (actionCallback == null) {
            Log.w(TAG, "Owning activity should implement ${IHistoryActionCallback::class.java.name}")
        }
    }

    override fun onDetach() {
        actionCallback = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = requireNotNull(inflater.inflate(R.layout.history_layout, container, false))
        snackbarAnchor = view.findViewById(R.id.history_snackbar_coordinator)
        emptyState = view.findViewById(R.id.history_empty_state)
        list = requireNotNull(view.findViewById<RecyclerView>(R.id.history_list)).also {
            it.layoutManager = LinearLayoutManager(inflater.context)
            it.adapter = adapter
        }
        return view
    }

    /**
     * Drops the views and the selection mode reference; selectedIds is kept and is pruned at the
     * next refresh.
     */
    override fun onDestroyView() {
        list?.adapter = null
        list = null
        emptyState = null
        snackbarAnchor = null
        selectionMode = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The listener is registered only while the fragment is started; the refresh here picks up
        // changes made while it was stopped.
        historyBundle?.history?.addListener(historyListener)
        refresh()
    }

    override fun onStop() {
        historyBundle?.history?.removeListener(historyListener)
        super.onStop()
    }

    override fun scrollToTop() {
        list?.smoothScrollToPosition(0)
    }

    /**
     * Does nothing without a list view. Entries marked to be removed are hidden at once, and
     * selectedIds keeps only ids still shown, so a selection count never includes gone entries.
     */
    private fun refresh() {
        val list = list ?: return
        val bundle = historyBundle
        val entries = bundle?.history?.entries?.filter { !it.toBeRemoved } ?: emptyList()
        selectedIds.retainAll(entries.map { it.id }.toSet())

        // Copies carry the selection state, so the history's own entries stay untouched.
        val input = entries.map { entry ->
            entry.copy().apply {
                selectionState = if (entry.id in selectedIds) Entry.SelectionState.SELECTED else Entry.SelectionState.DESELECTED
            }
        }
        // Uses the storage's clock, the one that stamped the entries, so the date slices agree
        // with the timestamps; the system clock is only a fallback when no bundle exists.
        val moment = bundle?.historyStorage?.time ?: System.currentTimeMillis()
        val items = getChronologicallySortedList(input, moment, selectionMode != null)
        // shownEntries keeps only entry rows, without headers, for select all and share.
        shownEntries = items.filterIsInstance<HistoryEntryItem>().map { it.entry }
        adapter.items = items

        val isEmpty = items.isEmpty()
        list.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyState?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // Makes the selection mode re-run onPrepareSelectionMode, so the title and menu follow the
        // new count.
        selectionMode?.invalidate()
    }

    private fun onEntryClicked(entry: Entry) {
        if (selectionMode != null) {
            // Toggles selection: remove returns false when the id was not selected, in which case
            // it is added.
            if (!selectedIds.remove(entry.id)) {
                selectedIds.add(entry.id)
            }
            refresh()
        } else {
            actionCallback?.openHistoryEntry(entry)
        }
    }

    private fun onEntryLongClicked(entry: Entry): Boolean {
        // In selection mode a long press toggles like a tap.
        if (selectionMode != null) {
            onEntryClicked(entry)
            return true
        }
        val list = list ?: return false
        selectedIds.clear()
        selectedIds.add(entry.id)
        // The selection toolbar lies over the top of the list, so the list starts below it.
        list.setPadding(0, actionBarHeight(), 0, 0)
        selectionMode = SelectionMode.startSelectionMode(
            requireActivity(),
            R.layout.history_selection_mode_layout,
            list.parent as ViewGroup,
            true,
            selectionCallback
        )
        refresh()
        return true
    }

    private fun actionBarHeight(): Int {
        val value = TypedValue()
        // Falls back to no padding when the theme has no actionBarSize.
        return if (requireContext().theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        } else 0
    }

    private val selectionCallback = object : SelectionMode.Callback {
        override fun onCreateSelectionMode(mode: SelectionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.history_selection_menu, menu)
            return true
        }

        override fun onPrepareSelectionMode(mode: SelectionMode, menu: Menu): Boolean {
            val count = selectedIds.size
            mode.setTitle(resources.getQuantityString(R.plurals.history_selected_count, count, count))
            // For example, with 3 entries shown and 3 selected, select all is hidden and unselect
            // all shown; with 0 selected, share and delete are disabled.
            menu.findItem(R.id.history_select_all)?.isVisible = count < shownEntries.size
            menu.findItem(R.id.history_unselect_all)?.isVisible = count > 0
            menu.findItem(R.id.history_share_selection)?.isEnabled = count > 0
            menu.findItem(R.id.history_delete_selection)?.isEnabled = count > 0
            return true
        }

        override fun onSelectionItemClicked(mode: SelectionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.history_select_all -> {
                    selectedIds.addAll(shownEntries.map { it.id })
                    refresh()
                }
                R.id.history_unselect_all -> {
                    selectedIds.clear()
                    refresh()
                }
                R.id.history_share_selection -> shareSelection(mode)
                R.id.history_delete_selection -> deleteSelection(mode)
                else -> return false
            }
            return true
        }

        override fun onDestroyActionMode(mode: SelectionMode) {
            // Clears the selection and padding, then refreshes so the rows drop their selected
            // look.
            selectionMode = null
            selectedIds.clear()
            list?.setPadding(0, 0, 0, 0)
            refresh()
        }
    }

    private fun shareSelection(mode: SelectionMode) {
        // Shares only selected entries that are still shown; each becomes a PNG uri keyed by id
        // and timestamp.
        val uris = shownEntries.filter { it.id in selectedIds }
            .map { ExportContentProvider.getUri(it.id, MimeType.PNG, it.timestamp) }
        if (uris.isEmpty()) return
        ShareUtils.shareContent(requireActivity(), uris, MimeType.PNG)
        mode.finish()
    }

    private fun deleteSelection(mode: SelectionMode) {
        val history = historyBundle?.history ?: return
        val ids = selectedIds.toList()
        if (ids.isEmpty()) return
        val application = requireActivity().application
        // The marking runs in the background; the entries disappear once the history notifies and
        // refresh filters out marked ones.
        runInBackground(application) { history.setToBeRemoved(ids, true) }
        mode.finish()

        // Without the anchor view no snackbar is shown, and the entries stay marked; the next
        // History load deletes them.
        val anchor = snackbarAnchor ?: return
        Snackbar.make(anchor, R.string.history_item_deleted, (application as CalculatorApplication).undoSnackbarDuration)
            .setAction(R.string.history_undo) {
                runInBackground(application) { history.setToBeRemoved(ids, false) }
            }
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // Any end but the undo action completes the deletion.
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        // Tasks run in order on the background thread, so this runs after the
                        // marking; deleteEntries deletes only ids still marked.
                        runInBackground(application) { history.deleteEntries(ids) }
                    }
                }
            })
            .show()
    }

    // History changes run on the background thread, in order with the editor's history work.
    private fun runInBackground(application: Application, task: Runnable) {
        (application as BackgroundTaskHandlerThread.Provider).backgroundTaskHandlerThread.executeAsync(task)
    }

    private fun bindThumbnail(holder: EntryViewHolder, entry: Entry) {
        // Clears the old image and tags the recycled view with this entry's id before the request,
        // so a late bitmap for a previous entry can be recognised.
        holder.thumbnail.setImageDrawable(null)
        holder.itemView.setTag(R.id.history_item_id, entry.id)
        val context = context ?: return
        imageStorage?.requestThumbnail(context, entry.id) { contentPackageName, bitmap ->
            val show = Runnable { showThumbnail(holder, contentPackageName, bitmap) }
            // The callback may come on any thread; on the main thread it runs directly, otherwise
            // it is posted there.
            if (Looper.myLooper() == Looper.getMainLooper()) show.run() else mainHandler.post(show)
        }
    }

    private fun showThumbnail(holder: EntryViewHolder, contentPackageName: String, bitmap: Bitmap?) {
        // The holder may have been bound to another entry meanwhile.
        if (bitmap != null && holder.itemView.getTag(R.id.history_item_id) == contentPackageName) {
            holder.thumbnail.setImageBitmap(bitmap)
        }
    }

    private class DateViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.history_date_slice, parent, false)
    ) {
        val label: TextView = itemView.findViewById(R.id.history_date_slice)
    }

    private class EntryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.history_item_layout, parent, false)
    ) {
        val thumbnail: ImageView = itemView.findViewById(R.id.history_thumbnail)
        val selectionIndicator: CheckBox = itemView.findViewById(R.id.history_entry_selection_indicator)
    }

    private inner class HistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var items: List<HistoryItem> = emptyList()
            set(value) {
                field = value
                // Rebinds every row, so each refresh requests every visible thumbnail again.
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int = items.size

        /**
         * Type 0 is a date header and 1 an entry; onCreateViewHolder relies on the same numbers.
         */
        override fun getItemViewType(position: Int): Int = if (items[position] is HistoryDateItem) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == 0) DateViewHolder(parent) else EntryViewHolder(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is HistoryDateItem -> (holder as DateViewHolder).label.setText(dateLabel(item.slice))
                is HistoryEntryItem -> {
                    val entry = item.entry
                    holder as EntryViewHolder
                    // The activated state and the checkbox both follow the copy's selection state;
                    // NOT_SELECTABLE hides the checkbox.
                    holder.itemView.isActivated = entry.isSelected()
                    holder.selectionIndicator.visibility =
                        if (entry.selectionState == Entry.SelectionState.NOT_SELECTABLE) View.GONE else View.VISIBLE
                    holder.selectionIndicator.isChecked = entry.isSelected()
                    holder.itemView.setOnClickListener { onEntryClicked(entry) }
                    holder.itemView.setOnLongClickListener { onEntryLongClicked(entry) }
                    bindThumbnail(holder, entry)
                }
            }
        }
    }

    /**
     * The when is exhaustive, so a new DateSlice value will not compile until it gets a label
     * here.
     */
    private fun dateLabel(slice: DateSlice): Int = when (slice) {
        DateSlice.FUTURE -> R.string.history_date_future
        DateSlice.TODAY -> R.string.history_date_today
        DateSlice.YESTERDAY -> R.string.history_date_yesterday
        DateSlice.THIS_WEEK -> R.string.history_date_thisweek
        DateSlice.LAST_WEEK -> R.string.history_date_lastweek
        DateSlice.THIS_MONTH -> R.string.history_date_thismonth
        DateSlice.LAST_MONTH -> R.string.history_date_lastmonth
        DateSlice.THIS_YEAR -> R.string.history_date_thisyear
        DateSlice.OLDER -> R.string.history_date_older
    }
}
