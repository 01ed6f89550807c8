package com.sys.sysphoto.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sys.sysphoto.R;
import com.sys.sysphoto.model.PictureBean;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.ImageUtils;

/**
 * ComposingTwoFragment
 * 排版二（styleFour）：图片下方是年份、"月.日"、标题、故事和地点
 */
public class ComposingTwoFragment extends Fragment {

    private View rootView;
    private PictureBean pictureBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_composing_two, container, false);
        pictureBean = (PictureBean) getArguments().getSerializable("ArgsPictureBean");

        ImageView pictureView = (ImageView) rootView.findViewById(R.id.zoomImageView);
        ImageUtils.ImageSize size = ImageUtils.getImageViewSize(pictureView);
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(pictureBean.picture, size.width, size.height, false);
        pictureView.setImageBitmap(bitmap);

        // As DetailsActivity draws styleFour, the year and "month.day" are shown apart, e.g.
        // "2017-3-15" gives 2017 and 3.15, and neither when year, month or day is "0".
        String[] date = pictureBean.date.split("-");
        if (!date[0].equals("0") && !date[1].equals("0") && !date[2].equals("0")) {
            ((TextView) rootView.findViewById(R.id.story_time)).setText(date[0]);
            ((TextView) rootView.findViewById(R.id.story_month_day)).setText(date[1] + "." + date[2]);
        }
        ((TextView) rootView.findViewById(R.id.story_title)).setText(pictureBean.title);
        ((TextView) rootView.findViewById(R.id.story_content)).setText(pictureBean.description);
        ((TextView) rootView.findViewById(R.id.story_address)).setText(pictureBean.location);
        return rootView;
    }

    /**
     * The composed layout as a bitmap, for sharing.
     */
    public Bitmap captureBitmap() {
        return ImageUtil.getViewBitmap(rootView);
    }

    /**
     * The picture file to upload; the server keeps the text and the style apart from it.
     */
    public String getImagePath() {
        return pictureBean.picture.getAbsolutePath();
    }
}
