/*
 * Base form for creating, editing, deleting and activating one master-data entity. With no
 * targetEntity only Add is shown. After bindEntity fills the inputs, Save, Clear and Delete
 * appear, plus Activate unless hideActivate is set. Button clicks call subclass hooks: saveEntity,
 * canDelete, deleteEntity, canActivate and onActivationToggled. Delete, clear and activation all
 * end in resetForm, which empties the form and asks the activity, through MasterDataCallbacks, to
 * reload and show the list. The hosting activity must implement MasterDataCallbacks, and
 * targetEntity survives recreation through the saved bundle.
 */
package au.com.alrirex.activity.admin.masterdata;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Date;

import au.com.alrirex.activity.BaseFragment;
import au.com.alrirex.model.BaseEntity;
import au.com.alrirex.model.NamedItem;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

import net.tapgroom.R;

public abstract class MasterDataEditFragment extends BaseFragment {

   protected MasterDataCallbacks callbacks;
   protected Button addButton;
   protected Button saveButton;
   protected Button clearButton;
   protected Button deleteButton;
   protected Button activateButton;

   protected BaseEntity targetEntity; // maintaining targetEntity for savedInstanceState
   /**
    * Set by subclasses to keep the activate button hidden when an entity is bound.
    */
   protected boolean hideActivate = false;
   /**
    * Built in onAttach from two strings joined by a space; not read within this class.
    */
   protected String parentDeleteMessage;

   /**
    * Returns to the add state. Calling showList also makes the activity reload the list, so the
    * list reflects a delete or activation at once. callbacks must already be set by onAttach.
    */
   protected void resetForm() {
      targetEntity = null;
      addButton.setVisibility(View.VISIBLE);
      saveButton.setVisibility(View.GONE);
      clearButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
      activateButton.setVisibility(View.GONE);
      clearInputs();
      callbacks.showList();
   }

   protected void bindEntity(BaseEntity entity) {
      targetEntity = entity;
      fillInputs(targetEntity);
      // A non-null delete timestamp marks a deactivated entity, so the button offers to activate
      // it; otherwise it offers to deactivate.
      if (targetEntity.getDeleteTstamp() != null) {
         activateButton.setText(R.string.activate);
      }
      else {
         activateButton.setText(R.string.deactivate);
      }
      addButton.setVisibility(View.GONE);
      saveButton.setVisibility(View.VISIBLE);
      clearButton.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.VISIBLE);
      // When hideActivate is set the button is left as it was, which after onCreateView or
      // resetForm means hidden.
      if (!hideActivate) {
         activateButton.setVisibility(View.VISIBLE);
      }
   }

   /*
    * keeps the activity as callbacks and prepares the delete message
    */
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // Throws ClassCastException if the host activity does not implement MasterDataCallbacks.
      this.callbacks = (MasterDataCallbacks) getActivity();
      parentDeleteMessage = getString(R.string.msg_can_not_delete_parent_record_as_child_record_exists)
              + " " + getString(R.string.msg_suggest_hide_data);
   }

   /*
    * view creation
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      inflateLayout(inflater, container);
      addButton = rootView.findViewById(R.id.button_add);
      saveButton = rootView.findViewById(R.id.button_save);
      clearButton = rootView.findViewById(R.id.button_clear_selected);
      deleteButton = rootView.findViewById(R.id.button_delete);
      activateButton = rootView.findViewById(R.id.button_activate);

      // Start in the add state; resetForm repeats this and bindEntity reverses it.
      saveButton.setVisibility(View.GONE);
      clearButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
      activateButton.setVisibility(View.GONE);

      addButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // The flag tells the subclass whether the inputs describe a new entity (Add, true) or
            // the bound targetEntity (Save, false).
            saveEntity(true);
         }
      });

      saveButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            saveEntity(false);
         }
      });

      deleteButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(final View v) {
            // When canDelete returns false, this stops here and shows no dialog.
            if (!canDelete()) {
               return;
            }
            HeaderAlertDialogBuilder dialog = new HeaderAlertDialogBuilder(getActivity());
            dialog.setTitle(getString(R.string.confirmation));
            // The message includes the entity name, so any entity deleted here must be a NamedItem
            // or this cast fails.
            dialog.setMessage(v.getResources().getString(R.string.msg_confirmation_delete, ((NamedItem)targetEntity).getName()));
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface arg0, int arg1) {
                  AppLog.logDebug("MasterDataEditCommonFragment", "delete :" + targetEntity.getId());
                  deleteEntity();
                  // The delete runs before resetForm clears targetEntity, so the reloaded list
                  // reflects it.
                  resetForm();
               }
            });
            // Cancel only closes the dialog.
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               }
            });
            dialog.setCancelable(true);
            dialog.create().show();
         }
      });

      clearButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            resetForm();
         }
      });

      activateButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // An active entity (no timestamp) can be vetoed by canActivate, and otherwise is
            // deactivated by stamping the current time. A deactivated entity is reactivated by
            // clearing the stamp, with no check.
            if (targetEntity.getDeleteTstamp() == null) {
               if (!canActivate()) {
                  return;
               }
               targetEntity.setDeleteTstamp(new Date());
            }
            else {
               targetEntity.setDeleteTstamp(null);
            }
            // Runs after the timestamp flips and before resetForm clears targetEntity, so the
            // subclass can still read it.
            onActivationToggled();
            resetForm();
         }
      });

      // Restores the entity from the bundle written by onSaveInstanceState; bindInputs then gets
      // the same bundle to rebuild the inputs.
      if (savedInstanceState != null) {
         targetEntity = (BaseEntity) savedInstanceState.getSerializable("targetEntity");
      }
      bindInputs(savedInstanceState);
      return rootView;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      AppLog.logDebugFormatted("MasterDataEditCommonFragment", "saving targetEntity %b ", targetEntity==null);
      // Stored even when nothing is bound, in which case it restores as null.
      outState.putSerializable("targetEntity", targetEntity);
   }


   /*
    * Abstract methods
    */
   protected abstract void inflateLayout(LayoutInflater inflater, ViewGroup container);

   protected abstract void bindInputs(Bundle savedInstanceState);

   protected abstract void clearInputs();

   protected abstract void fillInputs(BaseEntity entity);

   protected abstract void saveEntity(boolean isNewEntity);

   protected abstract void deleteEntity();

   protected abstract boolean canDelete();

   /**
    * Consulted only before deactivating; the default lets every deactivation go ahead.
    */
   protected boolean canActivate() {
      return true;
   }

   /**
    * Hook run after each flip of the delete timestamp, before the form resets.
    */
   protected abstract void onActivationToggled();
}
