/*
 * Shows one catalog photo for viewing, creating, editing or deleting, with the picture handled by
 * CatalogPhotoImageFragment and its details by CatalogPhotoInfoFragment. initLayout reads the
 * photo from the launching intent, places both fragments side by side on tablets or in a two-page
 * ViewPager on phones, and wires the buttons. The catalogPhoto field is the shared state: null
 * means a new photo, and the save, cancel and delete handlers read or replace it. Save and delete
 * write through CatalogPhotoMgr, report a result code to the caller and close the screen.
 */
package au.com.alrirex.activity.catalog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.CatalogPhotoMgr;
import au.com.alrirex.model.StyleOption;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;

import java.io.File;

import net.tapgroom.R;

public class CatalogPhotoDetailActivity extends BaseActivity {

    /**
     * Codes passed to setResult so the launching screen can tell a new record, an edited record
     * and a removal apart.
     */
    static int RESULT_SAVED = 1;
    static int RESULT_UPDATED = 2;
    static int RESULT_DELETED = 3;

    // View
    private CatalogPhotoImageFragment imageFragment;
    private CatalogPhotoInfoFragment infoFragment;
    Button saveButton;
    Button editButton;
    Button deleteButton;
    Button cancelButton;
    Button returnButton; // for mobile mode to return back to catalog list

    // Model
    StyleOption catalogPhoto; // if null => new photo, not null => view photo detail

    /**
     * Edit mode shows save and cancel, plus delete only when an existing photo is loaded; view
     * mode shows edit and return. For a new photo, updateButtons(true) with catalogPhoto null
     * leaves only save and cancel visible.
     */
    private void updateButtons(boolean isEditable) {
        editButton.setVisibility(isEditable ? View.GONE : View.VISIBLE);
        returnButton.setVisibility(isEditable ? View.GONE : View.VISIBLE);
        deleteButton.setVisibility((isEditable && catalogPhoto != null) ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initLayout() {
        setTitle(R.string.catalog);
        setContentView(R.layout.catalog_photo_detail_main);

        // catalogPhoto null in case of create new catalog photo
        catalogPhoto = (StyleOption) getIntent().getSerializableExtra("catalogPhoto");

        // init fragments
        imageFragment = new CatalogPhotoImageFragment();
        infoFragment = new CatalogPhotoInfoFragment();

        // set catalogPhoto to imageFragment
        Bundle bundle = new Bundle();
        // The image fragment receives the photo, possibly null, through its arguments; the info
        // fragment is given no arguments here.
        bundle.putSerializable("catalogPhotoObj", catalogPhoto);
        imageFragment.setArguments(bundle);

        // Tablets put each fragment into its own container at once; phones show them one at a time
        // as pager pages.
        if (BaseApplication.isTablet) {
            // on tablet
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.catalog_photo_image, imageFragment);
            fragmentTransaction.replace(R.id.catalog_photo_info, infoFragment);
            fragmentTransaction.commit();
            AppLog.logDebug(logTag, "fragment transaction commint");
        } else {
            // on mobile
            FragmentStatePagerAdapter pagerAdapter = new CatalogPhotoPagerAdapter(
                    getSupportFragmentManager());

            // init ViewPager
            ViewPager pager = (ViewPager) findViewById(R.id.view_pager_main);
            PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
            pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.orange_a400));
            pagerTabStrip.setDrawFullUnderline(true);

            pager.setAdapter(pagerAdapter);
        }

        // buttons
        saveButton = (Button) findViewById(R.id.button_save);
        editButton = (Button) findViewById(R.id.button_edit);
        deleteButton = (Button) findViewById(R.id.button_delete);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        returnButton = (Button) findViewById(R.id.button_return_to_catalog_list); // for mobile mode

        // for new catalog photo, catalogPhoto is null
        updateButtons((catalogPhoto == null) ? true : false);

        // Edit is visible only in view mode, so this turns an existing photo's screen into edit
        // mode and enables input in both fragments.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateButtons(true);
                imageFragment.setEditable(true);
                infoFragment.setInfoEnabled(true);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When isWithinTrialLimit(3) is false, the save stops before any object is created
                // or written.
                if (!isWithinTrialLimit(3)) {
                    return;
                }

                // A new StyleOption is created only on the first save of a new photo; its id is
                // still null, so the register branch below runs.
                if (catalogPhoto == null) {
                    catalogPhoto = new StyleOption();
                }

                // photo
                if (!imageFragment.saveChanges()) {
                    // If the image fragment reports failure, the info is not saved, the database
                    // is not touched and the screen stays open in edit mode.
                    return;
                }
                // info
                infoFragment.saveInfo();

                // save to db
                if (catalogPhoto.getId() == null) {
                    // save
                    int photoId = CatalogPhotoMgr.register(catalogPhoto);
                    // Storing the id that register returns marks the object as stored, so a later
                    // save of the same object would take the update branch.
                    catalogPhoto.setId(photoId);
                    setResult(RESULT_SAVED);
                } else {
                    // update
                    CatalogPhotoMgr.update(catalogPhoto);
                    setResult(RESULT_UPDATED);
                }

                Toast.makeText(CatalogPhotoDetailActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
                finish(); // back to main
            }
        });

        // Deletes each of the up to three photo files named on the record from
        // AppConfig.catalogDir, then removes the record. updateButtons shows this button only
        // while catalogPhoto is non-null. A file that cannot be deleted is only logged, so the
        // record is removed regardless.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // delete photo files
                if (!FormatUtil.isEmpty(catalogPhoto.getPhoto1())) {
                    AppLog.logDebug(logTag, "deleting : " + catalogPhoto.getPhoto1());
                    if (!(new File(AppConfig.catalogDir, catalogPhoto.getPhoto1()).delete())) {
                        // not fail if can not delete photo
                        AppLog.logError(logTag, "can not delete file : " + catalogPhoto.getPhoto1());
                    }
                }
                if (!FormatUtil.isEmpty(catalogPhoto.getPhoto2())) {
                    AppLog.logDebug(logTag, "deleting : " + catalogPhoto.getPhoto2());
                    if (!(new File(AppConfig.catalogDir, catalogPhoto.getPhoto2()).delete())) {
                        // not fail if can not delete photo
                        AppLog.logError(logTag, "can not delete file : " + catalogPhoto.getPhoto2());
                    }
                }
                if (!FormatUtil.isEmpty(catalogPhoto.getPhoto3())) {
                    AppLog.logDebug(logTag, "deleting : " + catalogPhoto.getPhoto3());
                    if (!(new File(AppConfig.catalogDir, catalogPhoto.getPhoto3()).delete())) {
                        // not fail if can not delete photo
                        AppLog.logError(logTag, "can not delete file : " + catalogPhoto.getPhoto3());
                    }
                }

                // remove catalog photo
                CatalogPhotoMgr.delete(catalogPhoto);

                Toast.makeText(CatalogPhotoDetailActivity.this, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
                setResult(RESULT_DELETED);
                finish();// back to main
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks are needed: after a save that the image fragment rejected,
                // catalogPhoto exists but its id is still null, and cancel then just closes. For a
                // stored photo, both fragments reload the saved values, discarding edits, and the
                // screen returns to view mode.
                if (catalogPhoto == null || catalogPhoto.getId() == null) {
                    // in create mode, just close
                    finish();
                } else {
                    // load catalogPhoto again
                    imageFragment.loadPhotos();
                    imageFragment.setEditable(false);
                    infoFragment.loadInfo();
                    infoFragment.setInfoEnabled(false);
                    updateButtons(false);
                }
            }
        });

        // Closes without calling setResult, so the caller receives the activity's default result.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands out the two fragment instances built in initLayout rather than new ones, so the button
     * handlers act on the same fragments the pager shows: position 0 is the image, any other
     * position the info.
     */
    class CatalogPhotoPagerAdapter extends FragmentStatePagerAdapter {

        public CatalogPhotoPagerAdapter(FragmentManager fm) {
            super(fm, 1);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return imageFragment;
            } else {
                return infoFragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.image);
            } else {
                return getString(R.string.information);
            }
        }

        /**
         * Returning null gives the ViewPager no saved adapter state to restore when the activity
         * is recreated.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

}
