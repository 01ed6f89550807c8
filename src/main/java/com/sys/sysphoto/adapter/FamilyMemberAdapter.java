/*
 * Lists family members as rows with nickname and avatar, followed by the "more" row set through
 * addFooterView. Positions run members, then footers. Avatars come from loadImage, which checks the
 * bitmap cache under the URL key of the URL without its query and otherwise starts a background
 * task behind a placeholder. An OnMemberClickListener receives member taps with their position
 * and taps on the "more" row.
 */
package com.sys.sysphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.BitmapCache;
import com.sys.sysphoto.util.ImageUtils;
import com.sys.sysphoto.util.UrlKeyUtils;

import java.util.List;

/**
 * 全部家庭成员适配器
 */
public class FamilyMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Views keyed by view type; the key is what getItemViewType returns for that footer position.
     */
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat();
    private OnMemberClickListener listener;
    private List<FamilyMember> members;
    private Bitmap placeholder;

    public FamilyMemberAdapter(Context context, List<FamilyMember> members) {
        this.context = context;
        this.members = members;
        // Decoded once and shared by every row: shown directly for members without an avatar URL,
        // and behind pending loads.
        this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon);
    }

    private int getMemberCount() {
        return members.size();
    }

    /**
     * Positions below members.size() are members and the rest are footers; e.g. with 3 members and
     * one footer, position 3 is the footer.
     */
    private boolean isFooter(int position) {
        return position >= getMemberCount();
    }

    @Override
    public int getItemCount() {
        // e.g. 5 members and 1 footer give 6 rows.
        return getFooterCount() + getMemberCount();
    }

    @Override
    public int getItemViewType(int position) {
        // All members share type 1. The footer at position p gets the key at index p minus the
        // member count. SparseArrayCompat keeps keys sorted, and keys grow with each add, so index
        // order is insertion order; e.g. with 3 members, position 3 maps to 200000.
        return isFooter(position) ? footerViews.keyAt(position - getMemberCount()) : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A type found in footerViews marks a footer. The row is inflated from
        // family_member_recycler_view_item_more, and the stored View only signals that the type is
        // a footer.
        if (footerViews.get(viewType) != null) {
            return new MoreViewHolder(LayoutInflater.from(context).inflate(R.layout.family_member_recycler_view_item_more, parent, false));
        } else {
            return new MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.family_member_all_recycler_view_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Click handling is attached only if a listener exists at bind time; rows bound before
        // setListener get none until rebound.
        if (isFooter(position)) {
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMoreClick();
                    }
                });
            }
        } else if (holder instanceof MemberViewHolder) {
            ((MemberViewHolder) holder).nicknameView.setText(members.get(position).nickname);
            // A null or empty URL shows the placeholder directly, which also replaces any avatar
            // left on a recycled row.
            String avatarUrl = members.get(position).avatarUrl;
            if (!TextUtils.isEmpty(avatarUrl)) {
                loadImage(avatarUrl, ((MemberViewHolder) holder).avatarView);
            } else {
                ((MemberViewHolder) holder).avatarView.setImageBitmap(placeholder);
            }
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so a row that moved reports its
                        // current index; NO_POSITION, e.g. during removal, is ignored.
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onItemClick(members.get(pos), pos);
                        }
                    }
                });
            }
        }
    }

    public void addFooterView(View view) {
        //脚部的viewType从200000开始
        footerViews.put(footerViews.size() + 200000, view);
    }

    public void setListener(OnMemberClickListener listener) {
        this.listener = listener;
    }

    public void loadImage(String url, ImageView imageView) {
        // The query is dropped for the cache key, e.g. "a.jpg?t=1" becomes "a.jpg". The full url
        // still goes to the download task.
        String imageUrl = url.split("\\?")[0];
        Bitmap bitmap = BitmapCache.get(UrlKeyUtils.keyForUrl(imageUrl));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // needsLoad sees the full URL and the view; when it returns false, no task starts and
            // the view keeps its current drawable.
            if (ImageUtils.needsLoad(url, imageView)) {
                ImageUtils.BitmapLoadTask task = new ImageUtils.BitmapLoadTask(imageView);
                // The placeholder appears at once through an AsyncDrawable that carries the task,
                // set on the view before the task starts.
                ImageUtils.AsyncDrawable asyncDrawable = new ImageUtils.AsyncDrawable(context.getResources(), placeholder, task);
                imageView.setImageDrawable(asyncDrawable);
                // THREAD_POOL_EXECUTOR lets several avatars load in parallel instead of queueing
                // on AsyncTask's default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    /**
     * onItemClick gets the member and its adapter position at the time of the tap; onMoreClick
     * fires for a tap on any footer row.
     */
    public interface OnMemberClickListener {

        void onItemClick(FamilyMember member, int position);

        void onMoreClick();
    }

    /**
     * Footer row; the whole row takes the "more" click.
     */
    public static class MoreViewHolder extends RecyclerView.ViewHolder {

        public MoreViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Member row; the whole row takes the member click.
     */
    public static class MemberViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarView;
        private TextView nicknameView;

        public MemberViewHolder(View view) {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.people_iv);
            nicknameView = (TextView) view.findViewById(R.id.people_nickname);
        }
    }
}
