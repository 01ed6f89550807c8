/*
 * Binds members to rows showing an avatar and a nickname. At most one trailing "more" row follows,
 * present once setFooterView has received a non-null view. Positions 0 to members.size()-1 are
 * members and the next position is the footer. Avatars come from the bitmap cache or a background
 * task behind a placeholder. Taps on the member or more layouts go to OnMemberSelectListener.
 */
package com.sys.sysphoto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
 * 我的家人横向列表适配器
 */
public class FamilyMemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MEMBER = 1;
    /**
     * The same value FamilyMemberAdapter gives its first footer type.
     */
    private static final int TYPE_MORE = 200000;

    private Context context;
    /**
     * Only whether this is null matters: it adds one row to the count, and the row itself is
     * inflated from family_member_recycler_view_item_more.
     */
    private View footerView;
    private OnMemberSelectListener listener;
    private List<FamilyMember> members;
    private Bitmap placeholder;

    public FamilyMemberListAdapter(Context context, List<FamilyMember> members) {
        this.context = context;
        this.members = members;
        this.placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_icon);
    }

    private boolean isFooter(int position) {
        return position >= members.size();
    }

    @Override
    public int getItemCount() {
        // e.g. 4 members with a footer view set give 5 rows, and position 4 is the footer.
        return members.size() + (footerView != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_MORE : TYPE_MEMBER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MORE) {
            return new MoreViewHolder(LayoutInflater.from(context).inflate(R.layout.family_member_recycler_view_item_more, parent, false));
        } else {
            return new MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.family_member_recycler_view_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Listeners go on the inner LinearLayouts found by id, not on itemView.
        if (isFooter(position)) {
            if (listener != null) {
                ((MoreViewHolder) holder).moreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onMoreClick(members);
                    }
                });
            }
        } else {
            ((MemberViewHolder) holder).nicknameView.setText(members.get(position).nickname);
            // Every member row goes through loadImage, which shows the cached bitmap or starts a
            // load behind the placeholder.
            loadImage(members.get(position).avatarUrl, ((MemberViewHolder) holder).avatarView);
            if (listener != null) {
                ((MemberViewHolder) holder).memberLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it reflects moves made since
                        // binding.
                        int pos = holder.getAdapterPosition();
                        listener.onFamilyMemberClick(members.get(pos), pos);
                    }
                });
            }
        }
    }

    /**
     * 设置脚部"更多"
     */
    public void setFooterView(View view) {
        // getItemCount reads this on each call, and nothing here notifies the RecyclerView. Set it
        // before attaching the adapter, or notify after changing it.
        this.footerView = view;
    }

    public void setListener(OnMemberSelectListener listener) {
        this.listener = listener;
    }

    private void loadImage(String url, ImageView imageView) {
        // The query is dropped for the cache key, e.g. "b.png?x=2" becomes "b.png"; the download
        // uses the full url.
        String imageUrl = url.split("\\?")[0];
        Bitmap bitmap = BitmapCache.get(UrlKeyUtils.keyForUrl(imageUrl));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            if (ImageUtils.needsLoad(url, imageView)) {
                ImageUtils.BitmapLoadTask task = new ImageUtils.BitmapLoadTask(imageView);
                ImageUtils.AsyncDrawable asyncDrawable = new ImageUtils.AsyncDrawable(context.getResources(), placeholder, task);
                imageView.setImageDrawable(asyncDrawable);
                // THREAD_POOL_EXECUTOR lets avatars load in parallel rather than on AsyncTask's
                // serial default.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
    }

    public interface OnMemberSelectListener {

        void onFamilyMemberClick(FamilyMember member, int position);

        /**
         * Receives the adapter's own list reference.
         */
        void onMoreClick(List<FamilyMember> members);
    }

    public static class MoreViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout moreLayout;

        public MoreViewHolder(View view) {
            super(view);
            moreLayout = (LinearLayout) view.findViewById(R.id.family_member_more);
        }
    }

    public static class MemberViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout memberLayout;
        private ImageView avatarView;
        private TextView nicknameView;

        public MemberViewHolder(View view) {
            super(view);
            memberLayout = (LinearLayout) view.findViewById(R.id.family_member_ll);
            avatarView = (ImageView) view.findViewById(R.id.people_iv);
            nicknameView = (TextView) view.findViewById(R.id.people_nickname);
        }
    }
}
