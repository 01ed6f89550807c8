/*
 * Lists family members as rows with nickname and avatar, followed by any footer rows added through
 * addFooterView, each inflated as a "more" entry. Positions run headers, members, then footers,
 * and getItemViewType, onCreateViewHolder and onBindViewHolder all depend on that order. Avatars
 * come from loadImage, which checks a bitmap cache keyed by the URL key (query cut off) and
 * otherwise starts a background task behind a placeholder. An OnMemberClickListener set before
 * binding receives member taps together with the row's count view, and footer taps together with
 * the whole member list.
 */
package com.sys.sysphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.FamilyMember;
import com.sys.sysphoto.util.BitmapCache;
import com.sys.sysphoto.util.ImageUtils;
import com.sys.sysphoto.util.UrlKeyUtils;

import java.util.List;

/**
 * 家庭成员列表适配器
 */
public class FamilyMemberAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for inflation and for resources in loadImage.
     */
    private Context context;
    /**
     * Views keyed by view type; the key is what getItemViewType returns for that position.
     */
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat();
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat();
    private OnMemberClickListener listener;
    private List<FamilyMember> members;
    private Bitmap placeholder;

    public FamilyMemberAdapter2(Context context, List<FamilyMember> members) {
        this.context = context;
        this.members = members;
        this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon);
    }

    private int getMemberCount() {
        return members.size();
    }

    private boolean isHeader(int position) {
        return position < getHeaderCount();
    }

    private boolean isFooter(int position) {
        return position >= getHeaderCount() + getMemberCount();
    }

    @Override
    public int getItemCount() {
        // An empty member list with no footers gives zero rows; 4 members and one footer give 5.
        return getHeaderCount() + getFooterCount() + getMemberCount();
    }

    @Override
    public int getItemViewType(int position) {
        // All member rows share type 1; with 4 members and one footer, position 4 maps to
        // footerViews.keyAt(0), which is 200000.
        return isHeader(position) ? headerViews.keyAt(position) : isFooter(position) ? footerViews.keyAt(position - getHeaderCount() - getMemberCount()) : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Header types get a null holder; footer types get the "more" layout, and every other
        // type, including 1, gets a member row.
        if (headerViews.get(viewType) != null) {
            return null;
        } else if (footerViews.get(viewType) != null) {
            return new MoreViewHolder(LayoutInflater.from(context).inflate(R.layout.yi_family_member_recycler_view_item_all_more, parent, false));
        } else {
            return new MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.yi_family_member_recycler_view_item_all, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (!isHeader(position)) {
            // Footer rows are wired only when a listener exists; the cast holds because
            // onCreateViewHolder builds a MoreViewHolder for every footer type.
            if (isFooter(position) && listener != null) {
                ((MoreViewHolder) holder).moreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMoreClick(members);
                    }
                });
            } else if (holder instanceof MemberViewHolder) {
                ((MemberViewHolder) holder).nicknameView.setText(members.get(position).nickname);
                loadImage(members.get(position).avatarUrl, ((MemberViewHolder) holder).avatarView);
                if (listener != null) {
                    ((MemberViewHolder) holder).memberLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the holder's current position so the tap reaches the right
                            // member even if rows shift after binding; the count view is passed so
                            // the listener can change it.
                            // A row being removed has no position, and its tap is ignored.
                            int pos = holder.getAdapterPosition();
                            if (pos != RecyclerView.NO_POSITION) {
                                listener.onMemberClick(members.get(pos), pos, ((MemberViewHolder) holder).countView);
                            }
                        }
                    });
                }
            }
        }
    }

    public void addFooterView(View view) {
        //脚部的viewType从200000开始
        footerViews.put(footerViews.size() + 200000, view);
    }

    public void setOnMemberClickListener(OnMemberClickListener listener) {
        this.listener = listener;
    }

    public void loadImage(String url, ImageView imageView) {
        // The key of the query-stripped URL is the cache key, while the task still receives the
        // full URL.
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

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    public interface OnMemberClickListener {

        void onMemberClick(FamilyMember member, int position, TextView countView);

        /**
         * Receives the adapter's own list reference.
         */
        void onMoreClick(List<FamilyMember> members);
    }

    /**
     * Footer row whose layout takes the "more" click.
     */
    public static class MoreViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout moreLayout;

        public MoreViewHolder(View view) {
            super(view);
            moreLayout = (LinearLayout) view.findViewById(R.id.family_member_more);
        }
    }

    /**
     * Member row; countView is not set during binding and is only passed on to the listener.
     */
    public static class MemberViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout memberLayout;
        private ImageView avatarView;
        private TextView nicknameView;
        private TextView countView;

        public MemberViewHolder(View view) {
            super(view);
            memberLayout = (LinearLayout) view.findViewById(R.id.family_member_ll);
            avatarView = (ImageView) view.findViewById(R.id.people_iv);
            nicknameView = (TextView) view.findViewById(R.id.people_nickname);
            countView = (TextView) view.findViewById(R.id.choose_count);
        }
    }
}
