/*
 * Shows a paged picker of service-menu icons, with a colour palette for the icon border, and
 * returns the choice to the calling activity. Which category pages exist depends on the AppFlavor
 * checks, and each page is an IconGridFragment whose RecyclerView is filled by an IconAdapter.
 * Icons are found by reflection over the drawable resource class, sorted by field-name substring
 * into a static map the first time any page loads, and shared by all pages afterwards. A palette
 * view's click calls setColor, which pushes the colour into every page's adapter. Tapping an icon
 * puts its field name and the current colour into a result intent and finishes the activity.
 */
package au.com.alrirex.activity.admin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.AppFlavor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class ServiceMenuIconSelectActivity extends BaseActivity {

    // extra
    public static String iconColorExtra = "intent.key.icon.color";
    /**
     * Intent extra key for the chosen icon, whose value is the drawable field name, not a resource
     * id.
     */
    public static String iconNameExtra = "intent.key.icon.name";
    // icon grid key
    static String iconTypeKey = "iconType";
    // icon resource list
    static Map<IconType, List<Field>> iconFieldsByType;

    // base color
    static int baseColor;

    // fragment
    IconGridFragment oldFragment;
    IconGridFragment styleFragment;
    IconGridFragment nailFragment;
    IconGridFragment beautyFragment;
    IconGridFragment groomFragment;
    IconGridFragment miscFragment;
    IconGridFragment bizFragment;
    IconGridFragment officeFragment;
    IconGridFragment mediaFragment;
    IconGridFragment peopleFragment;
    IconGridFragment toolFragment;
    IconGridFragment clothFragment;
    IconGridFragment foodFragment;



    @Override
    protected void preCreateSetup() {
        super.preCreateSetup();
        // On tablets the picker is shown as a titleless dialog window; on phones it is a normal
        // screen with a title.
        if (BaseApplication.isTablet) {
            applyDialogTheme();
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(R.string.icon);
        }
    }

    private IconGridFragment createIconFragment(IconType iconType) {
        // The IconType travels in the fragment's arguments instead of a constructor parameter, so
        // it is still there when the framework recreates the fragment from its arguments bundle.
        Bundle args = new Bundle();
        IconGridFragment fragment = new IconGridFragment();
        args.putSerializable(iconTypeKey, iconType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.service_menu_icon_select);

        // get color
        if (baseColor==0) baseColor = getResources().getColor(R.color.sm_base);

        // setup size
        final LinearLayout colorPalette = (LinearLayout)findViewById(R.id.color_pallete);
        if (BaseApplication.isTablet) {
            // The window height is 90% of screenHeight. The width is 55% of screenWidth on
            // xlarge screens and 65% otherwise, so 1600 gives 880 or 1040.
            int screenHeight = (int) (BaseApplication.screenHeight*0.9);
            int screenWidth;
            if ((getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                screenWidth = (int)(BaseApplication.screenWidth *0.55);
            }else {
                screenWidth = (int)(BaseApplication.screenWidth *0.65);
            }

            // Resizes the dialog window to the computed pixel size; phones keep the default
            // full-screen window.
            getWindow().setLayout(screenWidth, screenHeight);
        }
        AppLog.logDebug("adapter","maxMemory ="+((int) Runtime.getRuntime().maxMemory()/8));

        // for button
        View button = findViewById(R.id.button_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // set icon fragment
        if (AppFlavor.isAlriRex()) {
            styleFragment = createIconFragment(IconType.ICON_TYPE_STYLE);
            beautyFragment = createIconFragment(IconType.ICON_TYPE_BEAUTY);
        } else if (AppFlavor.isTapNail()) {
            nailFragment = createIconFragment(IconType.ICON_TYPE_NAIL);
            beautyFragment = createIconFragment(IconType.ICON_TYPE_BEAUTY);
        } else if (AppFlavor.isTapGroom()) {
            groomFragment = createIconFragment(IconType.ICON_TYPE_GROOM);
        } else if (AppFlavor.isTapBiz()) {
            miscFragment = createIconFragment(IconType.ICON_TYPE_MISC);
            bizFragment = createIconFragment(IconType.ICON_TYPE_BIZ);
            officeFragment = createIconFragment(IconType.ICON_TYPE_OFFICE);
            mediaFragment = createIconFragment(IconType.ICON_TYPE_MEDIA);
            peopleFragment = createIconFragment(IconType.ICON_TYPE_PEOPLE);
            toolFragment = createIconFragment(IconType.ICON_TYPE_TOOL);
            clothFragment = createIconFragment(IconType.ICON_TYPE_CLOTH);
            foodFragment = createIconFragment(IconType.ICON_TYPE_FOOD);
        }

        // old icons are not offered for TapBiz
        if (!AppFlavor.isTapBiz()) {
            oldFragment = createIconFragment(IconType.ICON_TYPE_OLD);
        }

        // Create and set the pager adapter.
        FragmentManager fm = getSupportFragmentManager();
        final IconPagerAdapter pagerAdapter= new IconPagerAdapter(fm);
        ViewPager pager = (ViewPager) findViewById(R.id.icon_grid);
        // Keeps one page on each side of the visible one alive, so neighbouring grids are not
        // rebuilt on every swipe.
        pager.setOffscreenPageLimit(1);

        // add pager tab strip
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
        pagerTabStrip.setDrawFullUnderline(true);

        // pager set
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // old icon does not need color palette
                AppLog.logDebugFormatted(logTag,"tab title : %s", pagerAdapter.getPageTitle(position));
                // The old-icons page is found by comparing its title text. String.equals works
                // here because getPageTitle returns String values from getString, and old icons
                // take no border colour, so the palette is hidden on that page.
                if (getString(R.string.old).equals(pagerAdapter.getPageTitle(position)))
                    colorPalette.setVisibility(View.GONE);
                else
                    colorPalette.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //
    // icon type
    //
    enum IconType {ICON_TYPE_STYLE, ICON_TYPE_NAIL, ICON_TYPE_BEAUTY, ICON_TYPE_GROOM, ICON_TYPE_OLD,
        ICON_TYPE_MISC, ICON_TYPE_BIZ, ICON_TYPE_OFFICE, ICON_TYPE_MEDIA, ICON_TYPE_PEOPLE, ICON_TYPE_TOOL, ICON_TYPE_CLOTH, ICON_TYPE_FOOD
    }

    //
    // Pager
    //
    public class IconPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public IconPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Counts are the category pages plus the old page. For example isAlriRex gives style,
            // beauty and old, so 3, and isTapGroom gives groom and old, so 2. A flavor that
            // matches none gives 0 pages.
            int count = 0;
            if (AppFlavor.isAlriRex() || AppFlavor.isTapNail()) {
                count = 3;
            } else if (AppFlavor.isTapGroom()) {
                count = 2;
            } else if (AppFlavor.isTapBiz()) {
                count = 8;
            }
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            // The isTapBiz flavor has eight pages and no old page; any other position returns
            // null.
            if (AppFlavor.isTapBiz()) {
                switch (position) {
                    case 0:
                        return miscFragment;
                    case 1:
                        return bizFragment;
                    case 2:
                        return officeFragment;
                    case 3:
                        return mediaFragment;
                    case 4:
                        return peopleFragment;
                    case 5:
                        return toolFragment;
                    case 6:
                        return clothFragment;
                    case 7:
                        return foodFragment;
                    default:
                        return null;
                }
            } else if (AppFlavor.isAlriRex()) {
                if (position == 0)
                    return styleFragment;
                if (position == 1)
                    return beautyFragment;
            } else if (AppFlavor.isTapNail()) {
                if (position == 0)
                    return nailFragment;
                if (position == 1)
                    return beautyFragment;
            } else {
                if (position == 0)
                    return groomFragment;
            }
            // For non-isTapBiz flavors any position not matched above is the last page, the old
            // icons. For example isAlriRex position 2, or isTapGroom position 1, both land here.
            return oldFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles must follow the same order as getItem, because onPageSelected uses the title
            // to decide whether to show the palette.
            if (AppFlavor.isTapBiz()) {
                switch (position) {
                    case 0:
                        return getString(R.string.misc);
                    case 1:
                        return getString(R.string.business);
                    case 2:
                        return getString(R.string.office);
                    case 3:
                        return getString(R.string.media);
                    case 4:
                        return getString(R.string.people);
                    case 5:
                        return getString(R.string.tools);
                    case 6:
                        return getString(R.string.clothes);
                    case 7:
                        return getString(R.string.food);
                    default:
                        return null;
                }
            } else if (AppFlavor.isAlriRex()) {
                if (position == 0)
                    return getString(R.string.hairdressing);
                if (position == 1)
                    return getString(R.string.beauty);
            } else if (AppFlavor.isTapNail()) {
                if (position == 0)
                    return getString(R.string.nail);
                if (position == 1)
                    return getString(R.string.beauty);
            } else {
                if (position == 0)
                    return getString(R.string.grooming);
            }
            // Like getItem, every unmatched non-isTapBiz position is titled as the old page.
            // onPageSelected relies on this exact string.
            return getString(R.string.old);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager to treat every page as changed whenever
            // notifyDataSetChanged is called on this adapter, so pages are rebuilt rather than
            // reused.
            return POSITION_NONE;
        }
    }

    //
    // color pallete selected
    //
    public void setColor(View view) {
        Integer selectedColor = 0;
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            selectedColor = ((ColorDrawable)background).getColor();
        }
        // The mask keeps only the RGB bits for the log. For example 0xFFFF9800 logs as #FF9800.
        AppLog.logDebugFormatted(logTag,"pallete : %d %s", selectedColor, String.format("#%06X", (0xFFFFFF & selectedColor)));

        // Null checks skip the pages this flavor never created. oldFragment is never recoloured,
        // since old icons draw no border.
        if (styleFragment != null) styleFragment.applyColor(selectedColor);
        if (nailFragment != null) nailFragment.applyColor(selectedColor);
        if (beautyFragment != null)beautyFragment.applyColor(selectedColor);
        if (groomFragment != null) groomFragment.applyColor(selectedColor);
        if (miscFragment != null) miscFragment.applyColor(selectedColor);
        if (bizFragment != null) bizFragment.applyColor(selectedColor);
        if (officeFragment != null) officeFragment.applyColor(selectedColor);
        if (mediaFragment != null) mediaFragment.applyColor(selectedColor);
        if (toolFragment != null) toolFragment.applyColor(selectedColor);
        if (peopleFragment != null) peopleFragment.applyColor(selectedColor);
        if (clothFragment != null) clothFragment.applyColor(selectedColor);
        if (foodFragment != null) foodFragment.applyColor(selectedColor);
    }

    //
    // icon grid fragment
    //
    public static class IconGridFragment extends BaseFragment {
        IconAdapter adapter;
        IconType iconType;
        /**
         * Falls back to getActivity() where it is still null; onAttach fills it in when the
         * fragment attaches.
         */
        Context context;

        public IconGridFragment() {
            if (context == null) context = getActivity();
        }

        void applyColor(Integer color) {
            // Does nothing until onPostExecute has created the adapter, so a colour picked before
            // a page has loaded is not sent to it. The adapter's static colour still holds the
            // last value set on any page.
            if (adapter != null) adapter.setSelectedColor(color);
        }

        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);

            if (this.context == null) this.context = getActivity();
            Bundle args = getArguments();
            // Reads the type only once. Later attaches keep the value already set, and the else
            // branch logs "bundle null" even when the type was simply already known.
            if (args != null && iconType == null) {
                iconType = (IconType) args.getSerializable(iconTypeKey);
                AppLog.logDebugFormatted("IconGridFragment", "getting iconType on onAttach iconType %s", iconType);
            } else {
                AppLog.logDebug("IconGridFragment", "bundle null");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // get iconType
            Bundle args = getArguments();
            // Repeats the argument read in case onAttach did not set the type.
            if (iconType == null && args != null) {
                iconType = (IconType) args.getSerializable("iconType");
            } else {
                AppLog.logDebug("IconGridFragment", "bundle null");
            }

            // construct RecyclerView
            RecyclerView rootView = new RecyclerView((context ==null)?getActivity():context);
            // Stores the grid in the rootView field of BaseFragment.
            this.rootView = rootView;
            rootView.setHasFixedSize(true);
            // Tablets always use 7 columns. Phones use 5 columns for bordered category icons and 7
            // for the smaller old icons.
            if (BaseApplication.isTablet) {
                rootView.setLayoutManager(new GridLayoutManager(context, 7));
            } else {
                rootView.setLayoutManager(
                        new GridLayoutManager(context, iconType != IconType.ICON_TYPE_OLD ? 5 : 7));
            }

            // space between icon
            rootView.addItemDecoration(new RecyclerView.ItemDecoration() {
                                     @Override
                                     public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                                         // Each side of every item gets 2dp. Neighbouring items
                                         // therefore sit 4dp apart: at density 2 that is 4px per
                                         // side and 8px between icons.
                                         int space = (int) (2*BaseApplication.density);
                                         outRect.left = space;
                                         outRect.right = space;
                                         outRect.bottom = space;
                                         outRect.top = space;
                                     }
                                 }
            );

            // Final copy so the anonymous task below can set the adapter on this grid.
            final RecyclerView fRootView = rootView;

            // async task
            new AsyncTask<Void,Void,Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // load and sort icon resource
                    if (iconFieldsByType == null) {
                        iconFieldsByType = new HashMap<IconType, List<Field>>();
                        iconFieldsByType.put(IconType.ICON_TYPE_STYLE, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_NAIL, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_BEAUTY, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_GROOM, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_OLD, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_MISC, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_BIZ, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_OFFICE, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_MEDIA, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_PEOPLE, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_TOOL, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_CLOTH, new ArrayList<Field>());
                        iconFieldsByType.put(IconType.ICON_TYPE_FOOD, new ArrayList<Field>());

                        // Lists the public static fields of the drawable resource class. Each
                        // field's name is the drawable name, and its int value is the resource id
                        // that IconAdapter later reads.
                        Field[] iconField = net.tapcommon.R.drawable.class.getFields();
                        for (Field field : iconField) {
                            try {
                                String fieldName = field.getName();
                                AppLog.logDebugFormatted("IconGridFragment", "field : %s", fieldName);
                                // The first matching branch wins, and each branch is gated by
                                // flavor, so a field lands in at most one list. Names that match
                                // nothing are dropped.
                                if (AppFlavor.isAlriRex() && fieldName.contains("sm_style")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_STYLE).add(field);
                                } else if (AppFlavor.isTapNail() && fieldName.contains("sm_nail")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_NAIL).add(field);
                                } else if ((AppFlavor.isAlriRex() || AppFlavor.isTapNail()) && fieldName.contains("sm_beauty")
                                        && !(AppFlavor.isTapNail() && fieldName.contains("_55_"))) {
                                    // TapNail beauty icons for 5.5" devices are skipped here
                                    iconFieldsByType.get(IconType.ICON_TYPE_BEAUTY).add(field);
                                } else if (AppFlavor.isTapGroom() && fieldName.contains("sm_groom")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_GROOM).add(field);
                                } else if (!AppFlavor.isTapBiz() && fieldName.contains("service_menu_icon")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_OLD).add(field);
                                } else if (AppFlavor.isTapBiz() && fieldName.contains("sm_biz")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_BIZ).add(field);
                                } else if (AppFlavor.isTapBiz() && fieldName.contains("sm_misc")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_MISC).add(field);
                                } else if (AppFlavor.isTapBiz() && fieldName.contains("sm_office")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_OFFICE).add(field);
                                } else if (AppFlavor.isTapBiz() && fieldName.contains("sm_media")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_MEDIA).add(field);
                                } else if (AppFlavor.isTapBiz() && fieldName.contains("sm_ppl")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_PEOPLE).add(field);
                                } else if (AppFlavor.isTapBiz() && fieldName.contains("sm_tool")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_TOOL).add(field);
                                } else if (AppFlavor.isTapBiz() && fieldName.contains("sm_cloth")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_CLOTH).add(field);
                                } else if (AppFlavor.isTapBiz() && fieldName.contains("sm_food")) {
                                    iconFieldsByType.get(IconType.ICON_TYPE_FOOD).add(field);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // create adapter <icon>
                    List<Field> items = iconFieldsByType.get(iconType);
                    // Passes the activity as context. IconAdapter later casts it to Activity to
                    // set the result and finish.
                    adapter = new IconAdapter(
                            (context == null) ? getActivity() : context,
                            items,
                            iconType
                    );
                    fRootView.setAdapter(adapter);
                }

            }.execute();

            return rootView;
        }

    }

    //
    // icon adapter
    //
    public static class IconAdapter extends RecyclerView.Adapter<IconViewHolder> {
        /**
         * Static, so the colour chosen on one page is shared by every adapter and kept across
         * launches in the same process.
         */
        private static Integer selectedColor;
        private final List<Field> icons;
        private final Context context;
        private IconType iconType;

        public IconAdapter(Context context, List<Field> icons, IconType iconType) {
            this.context = context;
            this.icons = icons;
            this.iconType = iconType;
            // Falls back to the default colour only when no colour has been set yet, or when the
            // last one set was 0, for example after a swatch with a non-ColorDrawable background.
            if (selectedColor == null || selectedColor == 0) {
                selectedColor = context.getResources().getColor(R.color.sm_bg_1);
            }
        }

        @Override
        public int getItemCount() {
            return icons.size();
        }

        /**
         * Assigns the shared static field through this. The full refresh calls onBindViewHolder
         * again for every visible item, which redraws each border stroke in the new colour.
         */
        public void setSelectedColor(Integer selectedColor) {
            this.selectedColor = selectedColor;

            // refresh view
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final IconViewHolder holder, final int position) {

            AppLog.logDebugFormatted("IconAdapter", "onBind : %d %s",
                    position, icons.get(position).getName());

            final String fieldName = icons.get(position).getName();
            // The tag does two jobs: it is the icon name returned by the click handler, and it
            // lets the decode task check that a recycled view still shows this icon.
            holder.iconView.setTag(fieldName);

            // get view
            holder.iconView.getWidth();

            final AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    Bitmap bitmap = null;
                    try {
                        // Reads the static int field by reflection, so the instance argument is
                        // null; the value is the drawable resource id.
                        int resourceId = icons.get(position).getInt(null);
                        bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
                    } catch (IllegalAccessException ex) {
                        ex.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // A recycled holder may have been rebound to another icon while decoding, so
                    // the bitmap is applied only if the tag still matches.
                    if (fieldName.equals(holder.iconView.getTag())) {
                        holder.iconView.setImageBitmap(bitmap);
                    }
                }
            };

            // start async task
            task.execute();

            if (iconType != IconType.ICON_TYPE_OLD) {
                // This cast relies on onCreateViewHolder having installed a GradientDrawable on
                // every non-old item.
                GradientDrawable drawable = (GradientDrawable) holder.iconView.getBackground();
                // Sizes scale with density. At density 2 the corner radius is 20px, and the stroke
                // is 10px on tablets and 6px on phones.
                drawable.setCornerRadius(10 * BaseApplication.density);
                drawable.setStroke((int) ((BaseApplication.isTablet?5:3) * BaseApplication.density), selectedColor);
                drawable.setColor(baseColor); // baseColor
            }
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Views are created in code. Old icons get no background or padding, so they show as
            // plain images.
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);

            if (iconType != IconType.ICON_TYPE_OLD) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                imageView.setBackgroundDrawable(gradientDrawable);
                // Insets the image inside its bordered background: 10dp on tablets and 8dp on
                // phones, which is 20px or 16px at density 2.
                int padding = (int) ((BaseApplication.isTablet?10:8) * BaseApplication.density);
                imageView.setPadding(padding, padding, padding, padding);
            }

            // item click
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLog.logDebugFormatted("IconAdapter", "clicked : %s", v.getTag());

                    Intent intent = new Intent();
                    String iconName = (String) v.getTag();
                    intent.putExtra(iconNameExtra, iconName);
                    // Old icons return no colour. Other icons return whatever shared colour is
                    // current at the moment of the click.
                    intent.putExtra(iconColorExtra, iconType == IconType.ICON_TYPE_OLD ? null : selectedColor);

                    // return intent
                    ((Activity) context).setResult(RESULT_OK, intent);
                    ((Activity) context).finish();
                }
            });
            return new IconViewHolder(imageView);
        }

    }

    //
    // for adapter
    //
    public static class IconViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the ImageView built by onCreateViewHolder. The item's root view must be an
         * ImageView for the cast below to work.
         */
        public final ImageView iconView;

        public IconViewHolder(View v) {

            super(v);
            iconView = (ImageView) v;
        }
    }

}
