/*
 * Calls the edit and list fragments make on their hosting activity to switch panes.
 */
package au.com.alrirex.activity.admin.masterdata;

import au.com.alrirex.model.BaseEntity;

public interface MasterDataCallbacks {

   void showList();

   void onEntitySelected(BaseEntity entity);
}
