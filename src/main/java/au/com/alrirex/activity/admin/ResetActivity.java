/*
 * Offers three admin actions, each behind a confirmation dialog: erasing all data, clearing all
 * settings and removing demo records. Erasing runs on a worker thread. It deletes the data folders
 * and the database file, opens a fresh database, reloads app state, then posts back to the main
 * thread, where finalizeDelete offers to seed demo data. Removing demo data looks up records by
 * fixed ids, lists their names through joinItemNames, and on confirmation deletes exactly those
 * records in the background. The one spinner dialog, progressDialog2, is shown before each
 * background job and dismissed on the main thread when the job finishes.
 */
package au.com.alrirex.activity.admin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import au.com.alrirex.BaseApplication;
import au.com.alrirex.activity.MenuActivity;
import au.com.alrirex.activity.customer.CustomerBasicInfoFragment;
import au.com.alrirex.data.DatabaseHelper;
import au.com.alrirex.data.DemoDataSeeder;
import au.com.alrirex.dao.BaseMgr;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.dao.GoodsMasterMgr;
import au.com.alrirex.dao.ServiceMenuMasterMgr;
import au.com.alrirex.dao.StylistMgr;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.Customer;
import au.com.alrirex.model.Goods;
import au.com.alrirex.model.KennelSchedule;
import au.com.alrirex.model.NamedItem;
import au.com.alrirex.model.ServiceMenu;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppDataCache;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.CommonUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tapgroom.R;

/**
 * This activity is used for reset data and setting.
 */
public class ResetActivity extends au.com.alrirex.activity.BaseActivity {

	/**
	 * One spinner shared by the erase, seed and demo-removal jobs. It cannot be cancelled, so the
	 * user waits until the job posts back and dismisses it.
	 */
	ProgressDialog progressDialog2;

	@Override
	protected void initLayout() {
		setTitle(R.string.reset);
		setContentView(R.layout.reset);

        progressDialog2 = new ProgressDialog(this);
        progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog2.setCancelable(false);
		
		findViewById(R.id.erase_data).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(ResetActivity.this);
                builder.setTitle(R.string.confirmation);
				builder.setMessage(R.string.msg_delete_all_data);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // Shown before the thread starts and dismissed only in finalizeDelete,
                        // after the whole reset has finished.
                        progressDialog2.show();
                        // Created on the main thread inside the click, so Runnables posted to it
                        // later run on the main thread, where the toast and dialogs are shown.
                        final Handler uiHandler = new Handler();
                        new Thread(new Runnable(){
                            @Override
                            public void run(){
                                // Each folder is tried on its own. If one throws IOException, the
                                // others are still deleted, the database is still reset below and
                                // the user is shown the error.
                                File[] dirs = { new File(AppConfig.customerDir), new File(AppConfig.catalogDir),
                                        new File(AppConfig.drawingDir), new File(AppConfig.goodsDir),
                                        new File(AppConfig.expenseDir) };
                                String error = null;
                                for (File dir : dirs) {
                                    try {
                                        FileUtils.deleteDirectory(dir);
                                    } catch (IOException e) {
                                        AppLog.logDebug(logTag, e.getMessage());
                                        // String.valueOf turns a null message into the text
                                        // "null", so the error is non-null whenever any folder
                                        // failed. If several folders fail, only the last message
                                        // is kept.
                                        error = String.valueOf(e.getMessage());
                                    }
                                }
                                // Copied into a final local so the anonymous Runnable below can
                                // capture it.
                                final String deleteError = error;
                                // The old database file is removed before the new handle is
                                // opened, so getWritableDatabase below does not open the old data.
                                getApplicationContext().deleteDatabase("alrirex.db");
                                SQLiteDatabase db = new DatabaseHelper(ResetActivity.this).getWritableDatabase();
                                // The new handle is passed to BaseMgr before the settings
                                // migration and the cache reload, which run in that order right
                                // after.
                                BaseMgr.setDatabase(db);
                                ((BaseApplication) getApplication()).migrateSettings();
                                AppDataCache.loadAll();
                                // Any error toast appears before finalizeDelete, which dismisses
                                // the spinner and asks about demo data.
                                uiHandler.post(new Runnable() {
                                    public void run(){
                                        if (deleteError != null) {
                                            Toast.makeText(ResetActivity.this, deleteError, Toast.LENGTH_LONG).show();
                                        }
                                        finalizeDelete();
                                    }
                                });
                            }
                        }).start();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
				// Backup only opens BackupRestoreActivity. Nothing is erased, so the user must
				// start the erase again afterwards.
				builder.setNeutralButton(R.string.backup, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ResetActivity.this, BackupRestoreActivity.class);
						startActivity(intent);
					}});
				builder.create().show();
			}
		});

		findViewById(R.id.clear_setting).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(ResetActivity.this);
                builder.setTitle(R.string.confirmation);
				builder.setMessage(R.string.msg_clear_all_setting);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only preferences are cleared; the database and folders stay as they are.
						// The app then returns to MenuActivity with CLEAR_TOP, which closes this
						// screen.
						Preferences.clearAllPreferences(ResetActivity.this);
						Intent intent = new Intent();
						intent.setClass(ResetActivity.this, MenuActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						Toast.makeText(ResetActivity.this, R.string.msg_cleared, Toast.LENGTH_SHORT).show();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			}
		});
		
		findViewById(R.id.remove_demo_data).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                showRemoveDemoDataDialog();
			}
		});
	}
	
	/**
	 * Runs on the main thread once erasing has finished. If the user agrees, DemoDataSeeder fills
	 * in demo data on a worker thread while the same spinner is shown again.
	 */
	void finalizeDelete() {
        progressDialog2.dismiss();
        HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(ResetActivity.this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(R.string.msg_add_demo_data);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog2.show();
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new DemoDataSeeder().seed(ResetActivity.this);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog2.dismiss();
                                Toast.makeText(ResetActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.create().show();
    }

    /**
     * Builds a comma-separated list of names. Customer is tested before NamedItem; an item of
     * neither type adds a null entry, which is passed on to CommonUtil.joinList as it is.
     */
    String joinItemNames(List<? extends BaseEntity> items) {
        List<String> namesList = new ArrayList<String>();
        for (BaseEntity item : items) {
            String name = null;
            if (item instanceof Customer) {
                name = ((Customer) item).getName();
            } else if (item instanceof NamedItem) {
                name = ((NamedItem) item).getName();
            }
            namesList.add(name);
        }
        return CommonUtil.joinList(namesList, ", ");
    }

    /**
     * Collects candidate records by fixed id. Customers 1 to 3 are taken whenever found; goods 1
     * to 3, stylists 1 to 3 and service menus 1 to 4 are taken only when found and active.
     */
    void showRemoveDemoDataDialog() {
        final List<Customer> customers = new ArrayList<Customer>();
        for (int i = 1; i <= 3; i++) {
            Customer customer = CustomerDao.findCustomerById(i);
            if (customer != null) {
                customers.add(customer);
            }
        }
        final List<Goods> goodsList = new ArrayList<Goods>();
        for (int i = 1; i <= 3; i++) {
            Goods goods = (Goods) GoodsMasterMgr.findById(i);
            if (goods != null && goods.isActive()) {
                goodsList.add(goods);
            }
        }
        final List<ServiceMenu> serviceMenus = new ArrayList<ServiceMenu>();
        for (int i = 1; i <= 4; i++) {
            // TapGroom considers only service menus 1 to 3. For example, with menus 1 to 4 all
            // active, TapGroom lists three and other flavors list four.
            if (!AppFlavor.isTapGroom() || i <= 3) {
                ServiceMenu serviceMenu = (ServiceMenu) ServiceMenuMasterMgr.findById(i);
                if (serviceMenu != null && serviceMenu.isActive()) {
                    serviceMenus.add(serviceMenu);
                }
            }
        }
        final List<KennelSchedule> stylists = new ArrayList<KennelSchedule>();
        for (int i = 1; i <= 3; i++) {
            // Stylists are read from StylistMgr as KennelSchedule records.
            KennelSchedule stylist = (KennelSchedule) StylistMgr.findById(i);
            if (stylist != null && stylist.isActive()) {
                stylists.add(stylist);
            }
        }

        if (AppFlavor.isTapPos()) {
            customers.clear();
            stylists.clear();
            serviceMenus.clear();
        }

        StringBuffer sb = new StringBuffer();
        sb.append(getString(R.string.msg_confirm_delete_demo_data));
        // TapPos lists goods only, and only goods are kept for the delete below.
        if (!AppFlavor.isTapPos()) {
            sb.append(getString(R.string.customer)).append("\n");
            // Each section shows its joined names, or the not_available text when its list is
            // empty. For example, if no customer with id 1 to 3 exists, the customer heading is
            // followed by not_available.
            sb.append(customers.size() > 0 ? joinItemNames(customers) : getString(R.string.not_available));
            sb.append("\n\n");

            sb.append(getString(R.string.stylist)).append("\n");
            sb.append(stylists.size() > 0 ? joinItemNames(stylists) : getString(R.string.not_available));
            sb.append("\n\n");

            sb.append(getString(R.string.service_menu)).append("\n");
            sb.append(serviceMenus.size() > 0 ? joinItemNames(serviceMenus) : getString(R.string.not_available));
            sb.append("\n\n");
        }
        sb.append(getString(R.string.goods)).append("\n");
        sb.append(goodsList.size() > 0 ? joinItemNames(goodsList) : getString(R.string.not_available));
        sb.append("\n\n");

        HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(ResetActivity.this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(sb);
        // The delete uses the same final lists built above, so the records removed are exactly the
        // ones named in the message.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog2.show();
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Customers are removed through CustomerBasicInfoFragment.deleteCustomer.
                        // Goods, stylists and service menus are only given a delete timestamp and
                        // saved back through their managers.
                        for (Customer customer : customers) {
                            CustomerBasicInfoFragment.deleteCustomer(customer);
                        }

                        for (Goods goods : goodsList) {
                            goods.setDeleteTstamp(new Date());
                            GoodsMasterMgr.update(goods);
                        }

                        for (KennelSchedule stylist : stylists) {
                            stylist.setDeleteTstamp(new Date());
                            StylistMgr.update(stylist);
                        }
                        for (ServiceMenu serviceMenu : serviceMenus) {
                            serviceMenu.setDeleteTstamp(new Date());
                            ServiceMenuMasterMgr.update(serviceMenu);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog2.dismiss();
                                Toast.makeText(ResetActivity.this, R.string.msg_deleted, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.create().show();
    }

}
