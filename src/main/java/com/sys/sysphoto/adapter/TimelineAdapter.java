/*
 * Shows one owner's events as cards. An event with an image URL gets a photo card that loads just
 * that image. Any other event gets a text card with date, title, description and the owner's
 * nickname and avatar. Images come from the bitmap cache, keyed on the URL without its query, or
 * from a background task behind a loading placeholder. Taps and long presses go to
 * OnTimelineItemListener with the current position. removeItem deletes from the caller's list and
 * animates the gap.
 */
package com.sys.sysphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.EventBean;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.BitmapCache;
import com.sys.sysphoto.util.ImageUtils;
import com.sys.sysphoto.util.UrlKeyUtils;

import java.util.List;

/**
 * 家人时间轴适配器
 */
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnTimelineItemListener listener;
    private List<EventBean> events;
    private FamilyMember owner;
    private Bitmap placeholder;

    public TimelineAdapter(Context context, List<EventBean> events, FamilyMember owner) {
        this.context = context;
        this.events = events;
        this.owner = owner;
        // Uses loading_icon rather than the default_icon of the family adapters; shown while any
        // image loads.
        this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_icon);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder tests only for 1, so every other value produces the text card.
        return !TextUtils.isEmpty(events.get(position).imageUrl) ? 1 : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {//有照片
            return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.myinfo_listview_item, parent, false));
        } else {//无照片
            return new NoPhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.myinfo_no_photo, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        EventBean event = events.get(position);
        // Both holder kinds expose a CardView, so the click wiring below is shared.
        CardView cardView;
        if (holder instanceof PhotoViewHolder) {
            cardView = ((PhotoViewHolder) holder).cardView;
            loadImage(event.imageUrl, ((PhotoViewHolder) holder).imageView);
        } else {
            // The date is built without padding, e.g. startYear 1, startMonth 2, startDay 3 gives
            // "1年2月3日".
            cardView = ((NoPhotoViewHolder) holder).cardView;
            ((NoPhotoViewHolder) holder).timeView.setText(event.startYear + "年" + event.startMonth + "月" + event.startDay + "日");
            ((NoPhotoViewHolder) holder).titleView.setText(event.title);
            ((NoPhotoViewHolder) holder).contentView.setText(event.description);
            // With no owner, or an owner without an avatar URL, those views are not written and
            // keep what they last showed.
            if (owner != null) {
                ((NoPhotoViewHolder) holder).nickNameView.setText(owner.nickname);
                if (!TextUtils.isEmpty(owner.avatarUrl)) {
                    loadImage(owner.avatarUrl, ((NoPhotoViewHolder) holder).profileImage);
                }
            }
        }
        if (listener != null) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time; the owner passed is the adapter's owner
                    // at that moment.
                    int pos = holder.getAdapterPosition();
                    listener.onItemClick(events.get(pos), pos, owner);
                }
            });
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getAdapterPosition();
                    listener.onItemLongClick(events.get(pos), pos);
                    // Returning true consumes the long press, so no click follows it on release.
                    return true;
                }
            });
        }
    }

    public void setListener(OnTimelineItemListener listener) {
        this.listener = listener;
    }

    public void setOwner(FamilyMember owner) {
        // Nothing is rebound here; visible cards keep the previous owner until they are bound
        // again or the adapter is notified.
        this.owner = owner;
    }

    /**
     * 删除事件
     */
    public void removeItem(int position) {
        // Removes from the list object the caller passed in, then notifies just that position.
        // Later rows shift up, and click handlers stay correct because they read the position when
        // tapped.
        events.remove(position);
        notifyItemRemoved(position);
    }

    private void loadImage(String url, ImageView imageView) {
        // The query is dropped for the cache key; the download still uses the full url.
        String imageUrl = url.split("\\?")[0];
        Bitmap bitmap = BitmapCache.get(UrlKeyUtils.keyForUrl(imageUrl));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            if (ImageUtils.needsLoad(url, imageView)) {
                ImageUtils.BitmapLoadTask task = new ImageUtils.BitmapLoadTask(imageView);
                ImageUtils.AsyncDrawable asyncDrawable = new ImageUtils.AsyncDrawable(context.getResources(), placeholder, task);
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
    }

    public interface OnTimelineItemListener {

        void onItemClick(EventBean event, int position, FamilyMember owner);

        void onItemLongClick(EventBean event, int position);
    }

    public static class NoPhotoViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private TextView timeView;
        private TextView titleView;
        private TextView contentView;
        private TextView nickNameView;
        private ImageView profileImage;

        public NoPhotoViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardView_item_no_photo);
            timeView = (TextView) view.findViewById(R.id.time);
            titleView = (TextView) view.findViewById(R.id.title);
            contentView = (TextView) view.findViewById(R.id.content);
            nickNameView = (TextView) view.findViewById(R.id.nickName);
            profileImage = (ImageView) view.findViewById(R.id.profile_image);
        }
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private ImageView imageView;

        public PhotoViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardView_item);
            imageView = (ImageView) view.findViewById(R.id.iv_imageUrl);
        }
    }
}
