/*
 * Sends one email on a background thread and reports the outcome on the UI thread. onPreExecute
 * shows a non-cancelable spinner, doInBackground picks a subject and CC by send type and sends
 * through MailSender, and onPostExecute dismisses the spinner and shows the result. The progress
 * dialog field is created in onPreExecute and dismissed in onPostExecute, relying on AsyncTask
 * calling both on the UI thread around the background work.
 */
package au.com.alrirex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.activity.admin.MailSettingActivity;

import javax.mail.MessagingException;

import net.tapgroom.R;

public class MailSendTask extends AsyncTask <Void , Void, Integer>{
	Context context;
	ProgressDialog progressDialog;
	String recipient;
	String body;
	String sendType;
  /**
   * Set only on a Google JSON response error or a MessagingException, and appended to the failure
   * dialog.
   */
  private String errorMessage = null;
	MailSendListener listener;
	
	public interface MailSendListener{
	  public void onMailSent();
	}
	
	public MailSendTask(Context context, final String recipient, final String body, final String sendType)
	{
		this(context, recipient, body, sendType, null);
	}
	
	 public MailSendTask(Context context, final String recipient, final String body, final String sendType, MailSendListener listener)
	{
	  this.listener = listener;
		this.context=context;
		this.body = body;
		this.recipient = recipient;
		this.sendType = sendType;
	}
	
  /**
   * Returns 1 on success, 0 on a Google JSON response error or MessagingException, and 10 on any
   * other exception. onPostExecute branches on these codes.
   */
  private int sendEmail() {
    String senderAddress = Preferences.getStoredGa2();
    String subject = "";
    // Send type 0 uses the reminder title, 2 the confirmation title and 3 the loyalty reward
    // title. Any other value uses the receipt string, plus the first receipt salon name when it is
    // not empty.
    if("0".equals(sendType))
      subject = Preferences.getTemplateReminderTitle();
    else if("2".equals(sendType))
      subject = Preferences.getConfirmationMessageTitle();
        else if("3".equals(sendType))
          subject = Preferences.getTemplateLoyaltyRewardTitle();
    else {
      subject = context.getString(R.string.receipt);
      if(!FormatUtil.isEmpty(Preferences.getReceiptSalonName1()))
        subject += " - " + Preferences.getReceiptSalonName1();
    }
    //CC
    boolean CC = ("0".equals(sendType) && Preferences.isReminderCcMyself() ||
      ("2".equals(sendType) && Preferences.isConfirmationCcMyself())||
      ("1".equals(sendType) && Preferences.isReceiptCcMyself()) ||
            ("3".equals(sendType) && Preferences.isLoyaltyRewardCcMyself()));
    try{
      MailSender mail = new MailSender(context);
      String CC_RECIPIENT = null;
      if(CC)
      {
        CC_RECIPIENT = senderAddress ;
      }
      String toAddress = recipient;
      // The CC argument is null when no copy is wanted.
      mail.send(subject, body, senderAddress, toAddress, CC_RECIPIENT);
    } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
      errorMessage = e.getMessage();
      return 0;
    } catch (MessagingException e) {
      errorMessage = e.getMessage();
      return 0;
    } catch(Exception e){
      e.printStackTrace();
      return 10;
    }
    return 1;
  }
  
  @Override
  protected Integer doInBackground(Void... params) {
    return sendEmail();
  }
	
  @Override
  protected void onPostExecute(Integer success) { 
    progressDialog.dismiss();
    if(success==0){
      String msg = context.getString(R.string.msg_email_authentication_fail);
      if(errorMessage != null)
        msg += "\n\nError : "+errorMessage;

      ((BaseActivity)context).showErrorWithListener(msg, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(context, MailSettingActivity.class);
          context.startActivity(intent);
        }
      });
    } 
    // success == 0 -- either authentication failed, or message failed
    // internal error -- success==10
    else if(success==10){
      AppLog.logDebug("MailSendTask", "message generic error");
      Toast.makeText(context, "Error sending email", Toast.LENGTH_SHORT).show();    	
    } else {
      Toast.makeText(context, R.string.msg_msg_sent, Toast.LENGTH_SHORT).show();
      if(listener != null)
        listener.onMailSent();
    }

    super.onPostExecute(success);
  }

	@Override
	protected void onPreExecute() {
       progressDialog = new ProgressDialog(context);
       progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
       progressDialog.setMessage(context.getString(R.string.msg_sending));
       progressDialog.setCancelable(false);
       progressDialog.show();
		super.onPreExecute();
	}
}
