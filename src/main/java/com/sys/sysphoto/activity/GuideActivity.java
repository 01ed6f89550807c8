/*
 * Runs a three-page introduction in a ViewPager with a row of dot indicators, drawing the visible
 * page's dot large and the rest small. onCreate makes the window draw under the status bar, then
 * initPagesAndDots builds the page fragments and the dot array, and only after that is the pager
 * given its adapter and this activity as page listener. currentPage holds the index of the large
 * dot and is shared between setup and selectDot.
 */
package com.sys.sysphoto.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sys.sysphoto.R;
import com.sys.sysphoto.adapter.TabPagerAdapter;
import com.sys.sysphoto.fragment.GuideOneFragment;
import com.sys.sysphoto.fragment.GuideThreeFragment;
import com.sys.sysphoto.fragment.GuideTwoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：引导页
 */
public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private List<Fragment> pages = new ArrayList<>();
    /**
     * One entry per page, taken in order from the children of the ll container.
     */
    private ImageView[] dots;
    private int currentPage;

    private void initPagesAndDots() {
        GuideOneFragment fragment1 = new GuideOneFragment();
        GuideTwoFragment guideTwoFragment = new GuideTwoFragment();
        GuideThreeFragment threeFragment = new GuideThreeFragment();
        pages.add(fragment1);
        pages.add(guideTwoFragment);
        pages.add(threeFragment);
        //每页对应一个小圆点，用来指示当前是第几页
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll); //获取下面的小圆点的容器
        dots = new ImageView[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            // Expects ll to have at least as many children as there are pages, each an ImageView.
            dots[i] = (ImageView) ll.getChildAt(i);
            dots[i].setImageResource(R.drawable.small_circle);
        }
        currentPage = 0;
        dots[currentPage].setImageResource(R.drawable.big_circle);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectDot(position);
    }

    /**
     * Enlarges the dot at pos, shrinks the one at currentPage, then records pos; moving from page
     * 0 to page 2 leaves dot 2 big and dot 0 small.
     */
    public void selectDot(int pos) {
        dots[pos].setImageResource(R.drawable.big_circle); //将当前的point圆点设置为big
        dots[currentPage].setImageResource(R.drawable.small_circle);
        currentPage = pos; //更换到当前页
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // From API 21 the layout extends under a transparent status bar; older versions hide the
        // status bar with the fullscreen flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            //允许activity延伸到status bar之下，实现沉浸式状态栏效果
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            //为了状态栏透明
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
        }
        // Fills pages before the adapter is built from that list below.
        initPagesAndDots();

        ViewPager pager = (ViewPager) findViewById(R.id.my_viewpager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), pages);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
    }
}
