/*
 * Keeps its own list of items for a RecyclerView, inflates one fixed layout for every row and
 * leaves the binding of each row to the subclass's onBindData. Each mutator changes mDataList
 * first and then sends the matching fine-grained notify call. Both setDataList overloads send
 * theirs through notifyItemSizeChanged. The attach and detach callbacks store and clear the
 * RecyclerView, and runOnUiThread, postDataList, makePositionVisible and the layout-manager
 * getters rely on it, so they do nothing or return null while the adapter is detached. Every bind
 * reinstalls click listeners that read the item at the bound position again when clicked.
 */
package com.caltedex.tools.top.component.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltedex.tools.top.component.compat.ConsumerCompat;
import com.caltedex.tools.top.component.interfaces.OnItemClickListener;
import com.caltedex.tools.top.component.interfaces.OnItemLongClickListener;
import com.caltedex.tools.top.component.thread.ThreadWrapper;
import com.caltedex.tools.top.component.utils.DebouncedUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    protected final Context mContext;
    protected OnItemClickListener<T> onItemClickListener;
    protected OnItemLongClickListener<T> onItemLongClickListener;
    private final int mLayoutId;
    /**
     * Owned by the adapter; the constructors copy into it. getOriginDataList exposes it directly,
     * so changes made through that list send no notifications.
     */
    private final List<T> mDataList;
    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    private RecyclerView mRecyclerView = null;

    public BaseRecyclerAdapter(final Context context, final Collection<T> dataList, final int layoutId) {
        this.mDataList = new ArrayList<>();
        this.mContext = context;
        // Copies the elements, so later changes to the caller's collection do not reach the
        // adapter; a null collection makes addAll throw NullPointerException.
        this.mDataList.addAll(dataList);
        this.mLayoutId = layoutId;
    }

    public BaseRecyclerAdapter(final Context context, final int layoutId) {
        this(context, new ArrayList<>(), layoutId);
    }

    /**
     * 使用数组数据创建适配器
     *
     * @param dataArr 数组
     * @param layoutId layoutID
     */
    public BaseRecyclerAdapter(final Context context, final T[] dataArr, final int layoutId) {
        // Arrays.asList only wraps the array, but the delegated constructor copies it, so the
        // array can change afterwards without affecting the adapter.
        this(context, Arrays.asList(dataArr), layoutId);
    }

    public void setDataList(final T[] dataArr) {
        // Null or empty input is sent to clear(), which calls notifyDataSetChanged instead of a
        // range removal.
        if (dataArr == null || dataArr.length == 0) {
            clear();
            return;
        }
        // The old size must be read before clearing, because notifyItemSizeChanged needs both
        // sizes to choose its notifications.
        final int oldSize = mDataList.size();
        final int newSize = dataArr.length;
        this.mDataList.clear();
        for (T item : dataArr) {
            this.mDataList.add(item);
        }
        notifyItemSizeChanged(oldSize, newSize);
    }

    public void setDataList(final Collection<T> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            clear();
            return;
        }
        final int oldSize = mDataList.size();
        final int newSize = dataList.size();
        this.mDataList.clear();
        this.mDataList.addAll(dataList);
        notifyItemSizeChanged(oldSize, newSize);
    }

    public void postDataList(final List<T> dataList) {
        // Runs through runOnUiThread, which drops the task while no RecyclerView is attached, so a
        // list posted before attach or after detach is never applied.
        runOnUiThread(() -> setDataList(dataList));
    }

    /**
     * The overlapping prefix is reported as changed and the difference as removed or inserted.
     * With old 5 and new 3: changed (0,3), then removed (3,2). With old 2 and new 6: changed
     * (0,2), then inserted (2,4).
     */
    public void notifyItemSizeChanged(final int oldSize, final int newSize) {
        if (oldSize == newSize) {
            notifyItemRangeChanged(0, newSize);
            return;
        }
        if (oldSize > newSize) {
            notifyItemRangeChanged(0, newSize);
            notifyItemRangeRemoved(newSize, oldSize - newSize);
            return;
        }
        notifyItemRangeChanged(0, oldSize);
        notifyItemRangeInserted(oldSize, newSize - oldSize);
    }

    public void notifyItemsChanged(final int... positions) {
        if (positions == null) {
            return;
        }
        // Each distinct position is notified at most once, and out-of-range positions are skipped.
        // With 5 items, (1, 1, 7) sends only notifyItemChanged(1).
        final HashSet<Integer> hashSet = new HashSet<>();
        for (int position : positions) {
            if(!hashSet.contains(position)) {
                hashSet.add(position);
                if (0 <= position && position < this.mDataList.size()) {
                    notifyItemChanged(position);
                }
            }
        }
    }

    public void notifyItemsChanged(final String payload, final int... positions) {
        if (positions == null) {
            return;
        }
        // The payload reaches onBindViewHolder's payloads list, so a subclass that overrides the
        // four-argument onBindData can do a partial update.
        final HashSet<Integer> hashSet = new HashSet<>();
        for (int position : positions) {
            if(!hashSet.contains(position)) {
                hashSet.add(position);
                if (0 <= position && position < this.mDataList.size()) {
                    notifyItemChanged(position, payload);
                }
            }
        }
    }

    public void notifyItemsChanged(T data) {
        // indexOf matches by equals and finds only the first equal element.
        final int position = indexOf(data);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    public void notifyItemsChanged(T data, final String payload) {
        final int position = indexOf(data);
        if (position != -1) {
            notifyItemChanged(position, payload);
        }
    }

    /**
     * 统一处理回调方法
     *
     * @param runnable: Runnable对象
     */
    public void runOnUiThread(final Runnable runnable) {
        // Does nothing while detached. On the main thread the task runs at once; otherwise it is
        // queued on the RecyclerView's message queue.
        final RecyclerView recyclerView = getRecyclerView();
        if (recyclerView == null) {
            return;
        }
        if (ThreadWrapper.isMainThread()) {
            runnable.run();
        } else {
            recyclerView.post(runnable);
        }
    }

    //将数据添加到adapter中
    public void add(final T data) {
        mDataList.add(data);
        // After add, size minus one is the index of the appended element.
        notifyItemInserted(mDataList.size() - 1);
    }

    public void addAll(final List<T> dataList) {
        final int oldSize = this.mDataList.size();
        final int newSize = dataList.size();
        this.mDataList.addAll(dataList);
        // The second argument is the count of added items, not a size. For example, 3 existing
        // items plus 2 gives notifyItemRangeInserted(3, 2).
        notifyItemRangeInserted(oldSize, newSize);
    }

    //按位置删除数据
    public void removeAt(final int position) {
        final int count = mDataList.size();
        // An invalid position throws IndexOutOfBoundsException before any notification is sent.
        this.mDataList.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one shift down by one. Rebinding them refreshes the positions
        // captured by their click listeners. With count 5, removing index 1 rebinds range (1,3),
        // which is the new positions 1 to 3.
        if (position < count - 1) {
            notifyItemRangeChanged(position, count - 1 - position);
        }
    }

    //按实体删除数据
    public void remove(final T data) {
        // Removes only the first element equal to data.
        final int position = mDataList.indexOf(data);
        if (position != -1) {
            removeAt(position);
        }
    }

    //使用指定位置的数据替换集合数据
    public void set(final int position, final T data) {
        // Unlike get, an out-of-range position throws here.
        mDataList.set(position, data);
        notifyItemChanged(position);
    }

    //按位置获取数据
    public T get(final int position) {
        // Returns null instead of throwing; getData behaves the same way.
        if (checkIndexOut(position)) {
            return null;
        }
        return this.mDataList.get(position);
    }

    //从集合中删除所有元素
    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    public List<T> getDataList() {
        // Shallow copy. Changing it does not affect the adapter, unlike getOriginDataList.
        return new ArrayList<>(mDataList);
    }

    public List<T> getOriginDataList() {
        return mDataList;
    }

    public int indexOf(final T data) {
        return this.mDataList.indexOf(data);
    }

    public boolean checkIndexOut(final int position) {
        return position < 0 || position >= this.mDataList.size();
    }

    /**
     * 根据下标获取当前数据;
     *
     * @param position 下标,0 <= position < mDataList.size()
     * @return 数据
     */
    public T getData(final int position) {
        if (checkIndexOut(position)) {
            return null;
        }
        return this.mDataList.get(position);
    }

    public void forEachData(ConsumerCompat<T> consumer) {
        // Iterates the live list, so the consumer must not add or remove adapter items, or the
        // ArrayList iterator throws ConcurrentModificationException.
        for (T data : this.mDataList) {
            consumer.accept(data);
        }
    }

    public boolean isEmpty() {
        return mDataList.isEmpty();
    }

    public boolean isNotEmpty() {
        return !mDataList.isEmpty();
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // viewType is ignored, so every row uses mLayoutId. The parent supplies the layout params,
        // and attachToRoot is false because RecyclerView adds the view itself.
        final View view = LayoutInflater.from(this.mContext)
                .inflate(this.mLayoutId, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /**
     * Subclasses can override this to use a plain click listener instead of the debounced one.
     */
    protected boolean isDebounceEnable() {
        return true;
    }

    protected boolean isItemViewClickable() {
        return true;
    }

    protected boolean isItemViewLongClickable() {
        return true;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position, List<Object> payloads) {
        // Empty payloads mean a full rebind through the two-argument overload. Both overloads are
        // final, so subclasses customise binding only through onBindData.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        // Listeners are reinstalled on every bind because they capture the bound position.
        initClickEvent(holder.itemView, position);
        onBindData(holder, mDataList.get(position), position, payloads);
    }

    @Override
    public final void onBindViewHolder(RecyclerViewHolder holder, int position) {
        initClickEvent(holder.itemView, position);
        onBindData(holder, this.mDataList.get(position), position);
    }

    /**
     * item点击事件的初始化
     *
     * @param itemView view
     * @param position 位置
     */
    private void initClickEvent(final View itemView, final int position) {
        if (isItemViewClickable()) {
            if (isDebounceEnable()) {
                // The lambda uses the position from bind time. If the list has since shrunk below
                // it, getData returns null and a full refresh replaces the callback. A null
                // element in the list takes the same path.
                DebouncedUtils.setViewClickDebounced(itemView, (debounceView) -> {
                    if (onItemClickListener != null) {
                        final T data = getData(position);
                        if (data == null) {
                            notifyDataSetChanged();
                            return;
                        }
                        onItemClickListener.onItemClick(data, position);
                    }
                });
            } else {
                itemView.setOnClickListener((view) -> {
                    if (onItemClickListener != null) {
                        final T data = getData(position);
                        if (data == null) {
                            notifyDataSetChanged();
                            return;
                        }
                        onItemClickListener.onItemClick(data, position);
                    }
                });
            }
        }
        if (isItemViewLongClickable()) {
            // Returns true without a callback for a stale position. After calling the listener it
            // returns false, so the long press is reported as not consumed.
            itemView.setOnLongClickListener((view) -> {
                if (onItemLongClickListener != null) {
                    final T data = getData(position);
                    if (data == null) {
                        notifyDataSetChanged();
                        return true;
                    }
                    onItemLongClickListener.onItemLongClick(data, position);
                }
                return false;
            });
        }
    }

    /**
     * 单独处理数据
     *
     * @param holder   ViewHolder
     * @param data     每条数据
     * @param position 位置
     */
    protected abstract void onBindData(RecyclerViewHolder holder, T data, int position);

    /**
     * By default the payloads are ignored and a full bind is done.
     */
    protected void onBindData(RecyclerViewHolder holder, T data, int position, List<Object> payloads) {
        onBindData(holder, data, position);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public int size() {
        return mDataList.size();
    }

    public Context getContext() {
        return mContext;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * 让position的条目可见，如果已经可见，则不处理
     * @param position 条目下标
     */
    public void makePositionVisible(int position) {
        // Skipped while detached or when there are no items.
        if (mRecyclerView == null || isEmpty()) {
            return;
        }
        // Posted so the visibility check sees the layout after pending updates. Only
        // LinearLayoutManager and its subclasses scroll, placing the item at the top with no
        // offset. The list is kept here, since a detach clears the field before the task runs.
        final RecyclerView recyclerView = mRecyclerView;
        recyclerView.post(() -> {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                if (position < firstVisibleItemPosition || position > lastVisibleItemPosition) {
                    linearLayoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        });
    }

    @Nullable
    public LinearLayoutManager getLinearLayoutManager() {
        // Null when detached or when the manager is of another type. GridLayoutManager extends
        // LinearLayoutManager, so grid managers are returned here too.
        if (mRecyclerView == null) {
            return null;
        }
        final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return (LinearLayoutManager) layoutManager;
        }
        return null;
    }

    @Nullable
    public GridLayoutManager getGridLayoutManager() {
        // Returns null for a plain LinearLayoutManager or when detached.
        if (mRecyclerView == null) {
            return null;
        }
        final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return (GridLayoutManager) layoutManager;
        }
        return null;
    }

    public void setOnItemClickListener(final OnItemClickListener<T> onItemClickListener) {
        // The field is read at click time, so a listener set after binding still takes effect.
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener<T> onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }
}
