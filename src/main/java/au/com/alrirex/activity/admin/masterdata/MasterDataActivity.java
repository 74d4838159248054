/*
 * Hosts an edit fragment and a list fragment for one kind of master data and passes callbacks
 * between them. On tablets both fragments are added side by side to two containers. On phones they
 * become two ViewPager pages, edit at page 0 and list at page 1. Subclasses must build both
 * fragments in initFragments before they are placed. Both fragments are saved and restored under
 * fixed keys, so a recreated activity reuses them. The list fragment's loadItems fills the shared
 * entities list, and its refreshList reads it back.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.util.AppLog;

import java.util.List;

import net.tapgroom.R;

public abstract class MasterDataActivity extends BaseActivity implements MasterDataCallbacks {

   // for phone only
   private ViewPager viewPager;

   // Fragments
   protected MasterDataEditFragment editFragment;
   protected MasterDataListFragment listFragment;

   protected BaseEntity selectedEntity;

   /**
    * Written by the list fragment's loadItems and read right after by its refreshList to fill the
    * adapter.
    */
   public List<BaseEntity> entities;

   @Override
   protected void initLayout() {
      setContentView(R.layout.master_data_main);
      initViews();
   }

   @Override
   protected void initContent(Bundle savedInstanceState) {
      super.initContent(savedInstanceState);

      // Fragments are created only on a fresh start; after recreation the fragment manager already
      // holds them, and adding them again would give duplicates.
      if (savedInstanceState == null) {
         AppLog.logDebug(logTag, "initializing fragments");
         initFragments();
         if (BaseApplication.isTablet) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.master_data_edit, editFragment);
            transaction.add(R.id.master_data_list, listFragment);
            transaction.commit();
         }
         else {
            // The pager adapter hands out the same editFragment and listFragment instances, so
            // initFragments must have run first.
            PagerAdapter pagerAdapter = new MasterDataActivity.PagerAdapter(getSupportFragmentManager());
            viewPager = (ViewPager)findViewById(R.id.view_pager_main);
            PagerTabStrip tabStrip = (PagerTabStrip)findViewById(R.id.pager_tab_strip);
            tabStrip.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
            tabStrip.setDrawFullUnderline(true);
            viewPager.setAdapter(pagerAdapter);
         }
      }
      else {
         // These keys match the ones written in onSaveInstanceState.
         editFragment = (MasterDataEditFragment) getSupportFragmentManager().getFragment(savedInstanceState, "editFragment");
         listFragment = (MasterDataListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "listFragment");
         // On phones the pager view is looked up again so selectPage and the callbacks can switch
         // pages.
         if (!BaseApplication.isTablet) {
            viewPager = (ViewPager)findViewById(R.id.view_pager_main);
         }
         // Each flag prints true for a fragment that could not be restored.
         AppLog.logDebugFormatted(logTag, "restored fragment : %b %b",(editFragment == null), (listFragment == null));
      }
   }

   // implemented by each master data activity
   protected abstract void initViews();

   protected abstract void initFragments();

   /**
    * Does nothing on tablets, where viewPager stays null, or when the requested page is already
    * shown.
    */
   protected void selectPage(int position) {
      if (viewPager != null && viewPager.getCurrentItem() != position) {
         viewPager.setCurrentItem(position);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      AppLog.logDebugFormatted(logTag,"check if fratmentManger Null : %b %b",(editFragment == null), (listFragment == null));
      // Both fragments are saved under the keys that initContent reads back on recreation.
      getSupportFragmentManager().putFragment(outState, "editFragment", editFragment);
      getSupportFragmentManager().putFragment(outState, "listFragment", listFragment);
   }

   /*
    * Callbacks
    */
   @Override
   public void showList() {
      // Reloads the list first. On phones it then moves from the edit page (0) to the list page
      // (1); any other current page is left alone.
      listFragment.refreshList();
      if (viewPager != null && viewPager.getCurrentItem() == 0) {
         viewPager.setCurrentItem(1);
      }
   }

   @Override
   public void onEntitySelected(BaseEntity entity) {
      // Keeps the selection and fills the edit form. On phones the pager then jumps to the edit
      // page 0, while tablets already show both panes.
      selectedEntity = entity;
      editFragment.bindEntity(selectedEntity);
      if (!BaseApplication.isTablet) {
         viewPager.setCurrentItem(0);
      }
   }

   // for phone
   class PagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
      public PagerAdapter(FragmentManager fm) {
         // Flag 1 is FragmentStatePagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only
         // the visible page is resumed.
         super(fm, 1);
      }

      @Override
      public int getCount() {
         // Two pages, edit at 0 and list at 1, matching the indexes used by showList and
         // onEntitySelected.
         return 2;
      }

      @Override
      public Fragment getItem(int position) {
         // Returns the activity's existing instances rather than new ones, so the pager shows the
         // same fragments the callbacks talk to.
         if (position == 0) {
            return editFragment;
         }
         else {
            return listFragment;
         }
      }

      @Override
      public CharSequence getPageTitle(int position) {
         if (position == 0) {
            return getString(R.string.edit);
         }
         else {
            return getString(R.string.list);
         }
      }

      @Override
      public Parcelable saveState() {
         // Returning null stops the adapter from saving fragment states in its own bundle.
         return null;
      }
   }
}
