/*
 * Feeds a RecyclerView with event cards from a list of EventBean and picks one of three layouts
 * per row: a full-width empty hint when there are no events, a picture card when the event has an
 * image URL, and a text card otherwise. Text cards look up the author's nickname and avatar in the
 * FamilyMember list by id. Images go through loadImage, which shows a cached bitmap or starts
 * a background load behind a placeholder. Clicks and long clicks are forwarded to an
 * OnEventClickListener, which only affects rows bound after it is set.
 */
package com.sys.sysphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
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
 * 事件适配器
 */
public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static and shared by all instances, so each constructor call replaces it; inflation and
     * loadImage both read it.
     */
    private static Context context;
    /**
     * Views keyed by view type; the key is also the value getItemViewType returns for that header
     * or footer position.
     */
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat();
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat();
    private OnEventClickListener listener;
    /**
     * Held by reference from the constructor, so removePhoto changes the caller's list and the
     * caller's own changes show up on the next bind.
     */
    private List<EventBean> photos;
    /**
     * Searched by id when a text card is bound; when no member matches, nickname and avatar
     * URL stay null.
     */
    private List<FamilyMember> userInfos;
    /**
     * Decoded once here and reused as the placeholder image for every load started by loadImage.
     */
    private Bitmap placeholder;

    public EventAdapter(Context context, List<EventBean> photos, List<FamilyMember> userInfos) {
        EventAdapter.context = context;
        this.photos = photos;
        this.userInfos = userInfos;
        this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_icon);
    }

    private int getPhotoCount() {
        return photos.size();
    }

    /**
     * Positions run headers first, then photos, then footers.
     */
    private boolean isHeader(int position) {
        return position < getHeaderCount();
    }

    /**
     * For example, with no headers and 3 photos, positions 3 and above count as footers.
     */
    private boolean isFooter(int position) {
        return position >= getHeaderCount() + getPhotoCount();
    }

    /**
     * An adapter with nothing at all still reports one row, which getItemViewType maps to type 0.
     */
    @Override
    public int getItemCount() {
        //没有数据时返回1，用于显示空提示
        return (getHeaderCount() + getFooterCount() + getPhotoCount()) == 0 ? 1 : getHeaderCount() + getFooterCount() + getPhotoCount();
    }

    @Override
    public int getItemViewType(int position) {
        // While the photo list is empty every position gets type 0; otherwise headers and footers
        // return their keys, and a photo row returns 1 if its imageUrl is non-empty and -1 if not,
        // so photos [A with imageUrl, B without] give types 1 and -1.
        return getPhotoCount() == 0 ? 0 : isHeader(position) ? headerViews.keyAt(position) : isFooter(position) ? footerViews.keyAt(position - getHeaderCount() - getPhotoCount()) : !TextUtils.isEmpty(photos.get(position).imageUrl) ? 1 : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Header and footer types leave holder as null, as does any type not listed here.
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {//无足迹
            holder = new NothingViewHolder(LayoutInflater.from(context).inflate(R.layout.myinfo_nothing, parent, false));
        } else if (headerViews.get(viewType) != null) {//头部
        } else if (footerViews.get(viewType) != null) {//脚部
        } else if (viewType == 1) {//有足迹
            holder = new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.myinfo_listview_item, parent, false));
        } else if (viewType == -1) {//无照片
            holder = new NoPhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.myinfo_no_photo, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only non-header rows are bound, and the holder class picks the branch, so the empty-hint
        // holder gets no data.
        if (!isHeader(position)) {
            if (holder instanceof PhotoViewHolder) {
                // Returns without binding when position is past the last photo index, e.g.
                // position 3 with 3 photos.
                if (photos.size() - 1 < position) return;
                loadImage(photos.get(position).imageUrl, ((PhotoViewHolder) holder).imageView);
                if (listener != null) {
                    ((PhotoViewHolder) holder).cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the holder's current adapter position instead of the bound
                            // one, so after removePhoto shifts rows up the tap still reaches the
                            // right event; a card being removed has none and ignores the tap.
                            int pos = holder.getAdapterPosition();
                            if (pos == RecyclerView.NO_POSITION) return;
                            // Picture cards pass null for profile URL and nickname; only text
                            // cards supply them.
                            listener.onItemClick(photos.get(pos), pos, null, null);
                        }
                    });
                    ((PhotoViewHolder) holder).cardView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            int pos = holder.getAdapterPosition();
                            if (pos == RecyclerView.NO_POSITION) return true;
                            listener.onItemLongClick(photos.get(pos), pos);
                            return true;
                        }
                    });
                }
            } else if (holder instanceof NoPhotoViewHolder) {
                if (photos.size() - 1 < position) return;
                ((NoPhotoViewHolder) holder).timeView.setText(photos.get(position).startYear + "年" + photos.get(position).startMonth + "月" + photos.get(position).startDay + "日");
                ((NoPhotoViewHolder) holder).titleView.setText(photos.get(position).title);
                ((NoPhotoViewHolder) holder).contentView.setText(photos.get(position).description);
                String ownerId = photos.get(position).ownPersonId;
                String profileUrl = null;
                String nickName = null;
                // Stops at the first member whose id equals the event's ownPersonId; with no match
                // the nickname view is set to null.
                for (FamilyMember familyMember : userInfos) {
                    if (familyMember.id.equals(ownerId)) {
                        profileUrl = familyMember.avatarUrl;
                        nickName = familyMember.nickname;
                        break;
                    }
                }
                ((NoPhotoViewHolder) holder).nickNameView.setText(nickName);
                // For a null or empty URL no load is started and the image view is cleared, so a
                // recycled card does not keep an earlier author's avatar.
                if (!TextUtils.isEmpty(profileUrl)) {
                    loadImage(profileUrl, ((NoPhotoViewHolder) holder).profileImage);
                } else {
                    ((NoPhotoViewHolder) holder).profileImage.setImageDrawable(null);
                }
                if (listener != null) {
                    // Copied into final locals so the anonymous listeners capture the values found
                    // for this row.
                    final String finalProfileUrl = profileUrl;
                    final String finalNickName = nickName;
                    ((NoPhotoViewHolder) holder).cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = holder.getAdapterPosition();
                            if (pos == RecyclerView.NO_POSITION) return;
                            listener.onItemClick(photos.get(pos), pos, finalProfileUrl, finalNickName);
                        }
                    });
                    ((NoPhotoViewHolder) holder).cardView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            int pos = holder.getAdapterPosition();
                            if (pos == RecyclerView.NO_POSITION) return true;
                            listener.onItemLongClick(photos.get(pos), pos);
                            return true;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager gets a span lookup; other layout managers are left unchanged.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The type-0 empty hint takes every column, e.g. all 3 spans of a 3-span grid,
                    // while all other rows take one cell; calling getItemViewType each time keeps
                    // this in step with the current list.
                    return getItemViewType(position) == 0 ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setOnItemClickListener(OnEventClickListener listener) {
        this.listener = listener;
    }

    public void loadImage(String url, ImageView imageView) {
        // The query string is cut off before the cache key is made, so "a.jpg?w=1" and "a.jpg?w=2"
        // share one entry, while the background task still gets the full URL; on a miss the
        // placeholder drawable is set before the task starts on the shared thread pool, and
        // nothing happens when ImageUtils.needsLoad returns false.
        String imageUrl = url.split("\\?")[0];
        String fileKey = UrlKeyUtils.keyForUrl(imageUrl);
        Bitmap bitmap = BitmapCache.get(fileKey);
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

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    /**
     * 删除事件
     */
    public void removePhoto(int pos) {
        // The list and the adapter are updated together and only this position is notified, so
        // later rows shift up without being rebound.
        photos.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * Text card for an event with no image: time, title, content, plus the author's nickname and
     * avatar.
     */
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

    /**
     * Holder for the empty hint; it has no views to bind.
     */
    public static class NothingViewHolder extends RecyclerView.ViewHolder {

        public NothingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Picture card: the CardView takes clicks and the ImageView shows the event image.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private ImageView imageView;

        public PhotoViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.cardView_item);
            imageView = (ImageView) view.findViewById(R.id.iv_imageUrl);
        }
    }

    /**
     * Both card kinds call this; profileUrl and nickName are null for picture cards and for text
     * cards whose author was not found.
     */
    public interface OnEventClickListener {

        void onItemClick(EventBean event, int position, String profileUrl, String nickName);

        void onItemLongClick(EventBean event, int position);
    }
}
