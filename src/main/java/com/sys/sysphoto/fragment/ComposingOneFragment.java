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
import com.sys.sysphoto.util.ChineseDateConverter;
import com.sys.sysphoto.util.ImageUtil;
import com.sys.sysphoto.util.ImageUtils;

/**
 * ComposingOneFragment
 * 排版一（styleThree）：图片上叠加中文日期、标题、故事和地点
 */
public class ComposingOneFragment extends Fragment {

    private View rootView;
    private PictureBean pictureBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_composing_one, container, false);
        pictureBean = (PictureBean) getArguments().getSerializable("ArgsPictureBean");

        ImageView pictureView = (ImageView) rootView.findViewById(R.id.zoomImageView);
        ImageUtils.ImageSize size = ImageUtils.getImageViewSize(pictureView);
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(pictureBean.picture, size.width, size.height, false);
        pictureView.setImageBitmap(bitmap);

        // As DetailsActivity draws styleThree, the date is written in Chinese numerals and left
        // empty when year, month or day is "0".
        String[] date = pictureBean.date.split("-");
        if (!date[0].equals("0") && !date[1].equals("0") && !date[2].equals("0")) {
            ((TextView) rootView.findViewById(R.id.story_time)).setText(ChineseDateConverter.formatChineseDate(pictureBean.date));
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
