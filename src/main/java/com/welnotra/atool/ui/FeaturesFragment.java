/*
 * Builds a features screen with two swipeable pages: a ViewPager2 whose adapter creates a
 * QuickFragment at position 0 and an OtherFragment at any other position, and a TabLayoutMediator
 * that labels the tabs with the same mapping. QuickFragment inflates a grid of cards, wires each
 * card to open a list screen or a dialog, and can collapse or expand three section views. The
 * collapsed state comes from a JSON file on shared storage. It is applied once, synchronously,
 * while the view is created, and again through a posted runnable on each resume. Every card
 * navigation replaces the activity's root content container and pushes the transaction onto the
 * back stack.
 */
package com.welnotra.atool.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayoutMediator;
import com.welnotra.atool.MinorFeature.BlankAudio;
import com.welnotra.atool.R;
import com.welnotra.atool.databinding.FragmentFeaturesBinding;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * 功能页面Fragment
 * 核心功能：使用ViewPager2展示高频（快捷）和低频（其他）功能，提供卡片式界面
 * 交互逻辑：通过ViewPager2实现左右滑动切换，通过卡片点击跳转到对应功能页面
 */
public class FeaturesFragment extends Fragment {
    /**
     * View binding for the outer layout, valid only between onCreateView and onDestroyView, which
     * clears it.
     */
    private FragmentFeaturesBinding binding;

    /**
     * 创建并返回Fragment的视图
     * 核心功能：加载布局文件，初始化ViewPager和TabLayout
     *
     * @param inflater           布局填充器
     * @param container          父容器
     * @param savedInstanceState 保存的实例状态
     * @return 返回创建的视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentFeaturesBinding.inflate(inflater, container, false);

        // The pager must have its adapter before setupTabLayout runs, because the mediator's
        // attach reads the adapter to create one tab per page.
        setupViewPager();
        setupTabLayout();

        return binding.getRoot();
    }

    /**
     * 设置ViewPager
     * 核心功能：创建FragmentStateAdapter，设置快捷功能和其他功能两个页面
     * 交互逻辑：通过ViewPager2实现左右滑动切换页面，支持页面预加载
     */
    private void setupViewPager() {
        // 创建ViewPager适配器
        FragmentStateAdapter adapter = new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Any position other than 0 yields OtherFragment, so getItemCount must stay in
                // step with this branch for each page to get its own fragment.
                if (position == 0) {
                    return new QuickFragment();
                } else {
                    return new OtherFragment();
                }
            }

            @Override
            public int getItemCount() {
                // Two pages, quick and other; raising this count without extending createFragment
                // would make every extra page another OtherFragment.
                return 2;
            }
        };

        binding.viewPager.setAdapter(adapter);
        // 预加载相邻一个页面，确保页面切换流畅
        binding.viewPager.setOffscreenPageLimit(1);
    }

    /**
     * 设置TabLayout
     * 核心功能：使用TabLayoutMediator将TabLayout与ViewPager关联，设置Tab文本
     * 交互逻辑：用户点击Tab可切换到对应页面，用户滑动页面可自动同步Tab选中状态
     */
    private void setupTabLayout() {
        // 设置Tab文本，关联TabLayout与ViewPager
        new TabLayoutMediator(
                binding.tabLayout, binding.viewPager,
                (tab, position) -> {
                    // Labels follow the same position mapping as createFragment: 0 is the quick
                    // page and everything else is the other page.
                    if (position == 0) {
                        tab.setText("快捷");
                    } else {
                        tab.setText("其他");
                    }
                }
        ).attach();
    }

    /**
     * 销毁视图
     * 核心功能：释放视图资源，防止内存泄漏
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * 快捷功能Fragment
     * 核心功能：提供常用功能的快速入口，按类别分组，支持折叠展开
     * 交互逻辑：用户可点击标题折叠/展开功能组，点击功能卡片跳转到对应功能页面
     */
    public static class QuickFragment extends Fragment {
        /**
         * Bundle key under which onSaveInstanceState stores the scroll offset; onCreateView reads
         * it back with a default of 0.
         */
        private static final String SCROLL_POSITION_KEY = "scroll_position";
        /**
         * Scroll offset restored from saved state; when it is 0, onViewCreated applies no scroll.
         */
        private int scrollY = 0;
        // 折叠状态相关字段
        private View videoSection, audioSection, imageSection;
        /**
         * Header views whose clicks toggle the matching section view; any of these may be null if
         * the layout lacks the id, and every use checks for that.
         */
        private View videoHeader, audioHeader, imageHeader;
        /**
         * Set at the end of setupCollapsibleSections; both update methods return early until then
         * so they never read unassigned section fields.
         */
        private boolean sectionsInitialized = false;

        /**
         * 创建并返回Fragment的视图
         * 核心功能：加载布局文件，设置点击事件监听器，初始化折叠功能
         * 交互逻辑：恢复滚动位置，实现功能分组折叠/展开，处理功能卡片点击事件，跳转到对应功能页面
         *
         * @param inflater           布局填充器
         * @param container          父容器
         * @param savedInstanceState 保存的实例状态
         * @return 返回创建的视图
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_quick, container, false);

            // 恢复滚动位置
            if (savedInstanceState != null) {
                // Only the saved value is read here; the actual scroll waits until onViewCreated
                // posts it after layout.
                scrollY = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
            }

            // 初始化折叠功能
            setupCollapsibleSections(view);

            // 设置点击监听器
            setupClickListeners(view);

            // 立即检查并设置折叠状态（避免闪烁）
            updateCollapsibleSectionsImmediately();

            // The order above matters: section fields must be assigned before the immediate update
            // reads them, so the collapsed state is set before the first frame is drawn.
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // 恢复滚动位置
            if (scrollY > 0) {
                // The scroll is posted so it runs after the first layout pass, when the scroll
                // view has measured content to scroll through.
                view.post(() -> {
                    View scrollView = view.findViewById(android.R.id.content);
                    // The instanceof test also rejects null when no view with that id is found.
                    if (scrollView instanceof ScrollView) {
                        ((ScrollView) scrollView).scrollTo(0, scrollY);
                    }
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // 确保高度正常
            fixScrollViewIfNeeded();

            // 更新折叠状态
            updateCollapsibleSections();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // The key is written only when a view exists and the looked-up view is a ScrollView;
            // otherwise nothing is stored and onCreateView falls back to 0.
            super.onSaveInstanceState(outState);

            // 保存当前滚动位置
            if (getView() != null) {
                View scrollView = getView().findViewById(android.R.id.content);
                if (scrollView instanceof ScrollView) {
                    outState.putInt(SCROLL_POSITION_KEY, scrollView.getScrollY());
                }
            }
        }

        /**
         * Posts a requestLayout on the view found by the content id so it is measured again after
         * resume; does nothing while the fragment has no view.
         */
        private void fixScrollViewIfNeeded() {
            if (getView() != null) {
                getView().post(() -> {
                    // 投递后视图可能已销毁
                    View scrollView = getView() == null ? null : getView().findViewById(android.R.id.content);
                    // 请求重新布局
                    if (scrollView != null) {
                        scrollView.requestLayout();
                    }
                });
            }
        }

        /**
         * 设置可折叠区域
         * 核心功能：初始化视频处理、音频处理、图片处理三个功能组的折叠功能
         * 交互逻辑：为每个Section的标题添加点击事件，实现折叠/展开功能
         *
         * @param view 父视图
         */
        private void setupCollapsibleSections(View view) {
            // 初始化视图引用
            videoSection = view.findViewById(R.id.video_section);
            audioSection = view.findViewById(R.id.audio_section);
            imageSection = view.findViewById(R.id.image_section);

            videoHeader = view.findViewById(R.id.video_header);
            audioHeader = view.findViewById(R.id.audio_header);
            imageHeader = view.findViewById(R.id.image_header);

            // 设置标题点击监听器
            setupHeaderClickListeners();

            // Set only after all six lookups and the header listeners are done, so the update
            // methods can rely on the fields.
            sectionsInitialized = true;
        }

        /**
         * 设置标题点击监听器
         * 核心功能：为视频处理、音频处理、图片处理的标题添加点击事件
         * 交互逻辑：点击标题时调用toggleSection切换功能组折叠状态
         */
        private void setupHeaderClickListeners() {
            // Each listener is attached only if its header exists, and toggleSection itself
            // ignores a null section.
            if (videoHeader != null) {
                videoHeader.setOnClickListener(v -> toggleSection(videoSection));
            }
            if (audioHeader != null) {
                audioHeader.setOnClickListener(v -> toggleSection(audioSection));
            }
            if (imageHeader != null) {
                imageHeader.setOnClickListener(v -> toggleSection(imageSection));
            }
        }

        /**
         * 切换区域显示状态
         * 核心功能：切换指定功能区域的显示/隐藏状态
         * 交互逻辑：根据当前可见性状态切换，并更新箭头方向
         *
         * @param section 要切换的功能区域视图
         */
        private void toggleSection(View section) {
            if (section != null) {
                // For example, a VISIBLE section becomes GONE and the arrow is updated with
                // expanded=false, while a GONE or INVISIBLE section becomes VISIBLE with
                // expanded=true.
                boolean isVisible = section.getVisibility() == View.VISIBLE;
                section.setVisibility(isVisible ? View.GONE : View.VISIBLE);

                // 更新箭头方向
                updateSectionArrow(section, !isVisible);
            }
        }

        /**
         * 更新区域箭头方向
         * 当前为空实现
         *
         * @param section  功能区域视图
         * @param expanded 是否展开
         */
        private void updateSectionArrow(View section, boolean expanded) {
        }

        /**
         * 立即更新Section状态
         * 核心功能：立即更新功能区域的折叠状态
         * 交互逻辑：读取折叠配置后直接设置各区域可见性
         */
        private void updateCollapsibleSectionsImmediately() {
            if (!sectionsInitialized) return;

            // One flag governs all three sections, so a manual toggle is overwritten the next time
            // either update method runs, for example in onResume.
            boolean shouldCollapse = shouldCollapseSections();

            // 直接设置状态，不使用post避免延迟
            if (videoSection != null) {
                videoSection.setVisibility(shouldCollapse ? View.GONE : View.VISIBLE);
            }
            if (audioSection != null) {
                audioSection.setVisibility(shouldCollapse ? View.GONE : View.VISIBLE);
            }
            if (imageSection != null) {
                imageSection.setVisibility(shouldCollapse ? View.GONE : View.VISIBLE);
            }
        }

        // 读取折叠配置并通过post更新各区域可见性
        private void updateCollapsibleSections() {
            // Unlike the immediate version, this reads the file now but applies visibility in a
            // posted runnable, after work already queued on the view.
            if (!sectionsInitialized) return;

            boolean shouldCollapse = shouldCollapseSections();

            // 在主线程更新UI
            if (getView() != null) {
                // The lambda captures shouldCollapse, so the value read before posting is the one
                // applied.
                getView().post(() -> {
                    if (videoSection != null) {
                        videoSection.setVisibility(shouldCollapse ? View.GONE : View.VISIBLE);
                    }
                    if (audioSection != null) {
                        audioSection.setVisibility(shouldCollapse ? View.GONE : View.VISIBLE);
                    }
                    if (imageSection != null) {
                        imageSection.setVisibility(shouldCollapse ? View.GONE : View.VISIBLE);
                    }
                });
            }
        }

        /**
         * 确定是否应该折叠Sections
         * 核心功能：读取配置文件，确定是否应该折叠功能区域
         * 交互逻辑：读取config_type.json文件中的QuickInterface字段，值为1表示需要折叠
         *
         * @return 返回是否应该折叠，true表示应该折叠，false表示不应该折叠
         */
        private boolean shouldCollapseSections() {
            // Reads the whole file into a byte array sized by its length, decodes it as UTF-8 and
            // parses it as a JSON object. A missing file returns false, and so does any exception,
            // such as unreadable content, invalid JSON, or a missing QuickInterface key.
            try {
                File config = new File("/storage/emulated/0/welnotra/ATool/config_type.json");
                if (config.exists()) {
                    FileInputStream fis = new FileInputStream(config);
                    byte[] buffer = new byte[(int) config.length()];
                    fis.read(buffer);
                    fis.close();
                    String jsonString = new String(buffer, "UTF-8");
                    JSONObject json = new JSONObject(jsonString);
                    // Only exactly 1 collapses: {"QuickInterface":1} gives true, while 0 or 2
                    // gives false.
                    return json.getInt("QuickInterface") == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false; // 默认不折叠
        }

        /**
         * 设置点击监听器
         * 核心功能：为所有功能卡片设置点击事件监听器，实现页面跳转
         * 交互逻辑：用户点击功能卡片，根据卡片类型跳转到对应功能页面
         *
         * @param view 父视图
         */
        private void setupClickListeners(View view) {
            // 提取与音频处理功能
            view.findViewById(R.id.cardExtract).setOnClickListener(v -> navigateToFragment(new VideoListFragment()));
            // Cards that share a list screen are told apart only by the int passed to newInstance;
            // cardExtract alone builds VideoListFragment with its no-argument constructor.
            view.findViewById(R.id.cardConvert).setOnClickListener(v -> navigateToFragment(AudioListFragment.newInstance(0)));
            view.findViewById(R.id.cardCrop).setOnClickListener(v -> navigateToFragment(AudioListFragment.newInstance(1)));
            // cardSpeedPitch is the only card that uses the two-argument newInstance, passing
            // false as its second argument.
            view.findViewById(R.id.cardSpeedPitch).setOnClickListener(v -> navigateToFragment(AudioListFragment.newInstance(2, false)));
            view.findViewById(R.id.cardResample).setOnClickListener(v -> navigateToFragment(AudioListFragment.newInstance(3)));
            view.findViewById(R.id.cardMix).setOnClickListener(v -> navigateToFragment(AudioListFragment.newInstance(4)));

            // 视频处理功能
            view.findViewById(R.id.cardTrim).setOnClickListener(v -> navigateToFragment(VideoListFragment.newInstance(1)));
            view.findViewById(R.id.cardToGif).setOnClickListener(v -> navigateToFragment(VideoListFragment.newInstance(2)));
            view.findViewById(R.id.cardCompress).setOnClickListener(v -> navigateToFragment(VideoListFragment.newInstance(3)));
            view.findViewById(R.id.cardVideoConvert).setOnClickListener(v -> navigateToFragment(VideoListFragment.newInstance(4)));
            view.findViewById(R.id.cardPlayBack).setOnClickListener(v -> navigateToFragment(VideoListFragment.newInstance(5)));

            // 音频处理功能
            view.findViewById(R.id.cardAudioPlayBack).setOnClickListener(v -> navigateToFragment(AudioListFragment.newInstance(5)));
            view.findViewById(R.id.cardSurroundSound).setOnClickListener(v -> navigateToFragment(AudioListFragment.newInstance(6)));
            view.findViewById(R.id.cardMetaData).setOnClickListener(v -> navigateToFragment(AudioListFragment.newInstance(7)));

            // 图片处理功能
            view.findViewById(R.id.cardImageConvert).setOnClickListener(v -> navigateToFragment(ImageListFragment.newInstance(0)));
            // Image list cards pass 0 or values from 100 to 105, while frame extraction and video
            // AI enhance in this group open the video list instead.
            view.findViewById(R.id.cardGeometric).setOnClickListener(v -> navigateToFragment(ImageListFragment.newInstance(100)));
            view.findViewById(R.id.cardFrameExtraction).setOnClickListener(v -> navigateToFragment(VideoListFragment.newInstance(6)));
            view.findViewById(R.id.cardGifFrameExtraction).setOnClickListener(v -> navigateToFragment(ImageListFragment.newInstance(102)));
            view.findViewById(R.id.cardAiImageEnhance).setOnClickListener(v -> navigateToFragment(ImageListFragment.newInstance(103)));
            view.findViewById(R.id.cardVideoAiEnhance).setOnClickListener(v -> navigateToFragment(VideoListFragment.newInstance(7)));
            view.findViewById(R.id.cardAiPhotoEdit).setOnClickListener(v -> navigateToFragment(ImageListFragment.newInstance(105)));

            // As with the cards above, these ids must exist in the layout, since
            // setOnClickListener is called on the lookup result without a null check.
            view.findViewById(R.id.cardAiEraseObject).setOnClickListener(v -> navigateToFragment(ImageListFragment.newInstance(104)));
            view.findViewById(R.id.cardVideoAudio).setOnClickListener(v -> navigateToFragment(VideoListFragment.newInstance(8)));
            view.findViewById(R.id.cardVideoMerge).setOnClickListener(v -> navigateToFragment(VideoListFragment.newInstance(9)));
            view.findViewById(R.id.cardImageToGifVideo).setOnClickListener(v -> navigateToFragment(ImageListFragment.newInstance(101)));

            // 空白音频生成功能
            View cardBlankAudio = view.findViewById(R.id.cardBlankAudio);
            // This card is optional: its listener is set only when the layout contains it, and
            // exceptions from showing the dialog are caught and printed rather than propagated.
            if (cardBlankAudio != null) {
                cardBlankAudio.setOnClickListener(v -> {
                    try {
                        BlankAudio.showGenerateDialog(requireContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        /**
         * 跳转到其他Fragment
         * 核心功能：实现Fragment之间的跳转，使用系统动画
         * 交互逻辑：使用FragmentTransaction进行Fragment替换，支持返回栈，使用系统默认的打开Fragment动画
         *
         * @param fragment 要跳转到的Fragment
         */
        private void navigateToFragment(Fragment fragment) {
            // The new fragment goes into the activity's root content container rather than into
            // this pager page, and the back-stack entry lets Back pop it and restore what was
            // there before.
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
