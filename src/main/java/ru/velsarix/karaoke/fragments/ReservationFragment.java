/*
 * Reservation form. onCreateView fills in name and phone from AppPreferences and keeps the chosen
 * date, time and party size in view tags rather than fields; onTimeSet and onDateSet replace those
 * tags. The send button checks name and phone, saves them back to preferences and starts
 * CheckOrdersTask, which posts the form in the background and shows the server's HTML reply in a
 * dialog.
 */
package ru.velsarix.karaoke.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.velsarix.karaoke.App;
import ru.velsarix.karaoke.AppLog;
import ru.velsarix.karaoke.AppPreferences;
import ru.velsarix.karaoke.Http;
import ru.velsarix.karaoke.PlaceholderFragment;
import ru.velsarix.karaoke.R;
import ru.velsarix.karaoke.common.AlertDialogBuilder;

public class ReservationFragment extends PlaceholderFragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

	private EditText mNameEdit;
	private EditText mPhoneEdit;
	private EditText mCommentEdit;
	private Button mDateButton;
	private Button mTimeButton;
	private TextView mPresonsCountTextView;
	
	@Override
	public String getUniqueName() {
		return "ReservationFragment";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() != null) {
			setTitle(getString(R.string.reservation));
		}
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reservation, container, false);
		assert rootView != null;
		ImageView view=(ImageView) rootView.findViewById(R.id.reservation_preview);
		mNameEdit = (EditText) rootView.findViewById(R.id.name_edit);
		mNameEdit.setText(AppPreferences.Reservation.getName());
		// One Calendar is the first tag of both buttons; the pickers put new objects in the tags
		// rather than changing this one.
		Calendar today=GregorianCalendar.getInstance();
		mTimeButton = (Button) rootView.findViewById(R.id.time_button);
		// 24-hour pattern, so a quarter past nine in the evening shows as 21:15.
		SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
		mTimeButton.setTag(today);
		mTimeButton.setText(format1.format(today.getTime()));
		mTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		mDateButton = (Button) rootView.findViewById(R.id.date_button);
		mDateButton.setTag(today);
		mDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		mPhoneEdit = (EditText) rootView.findViewById(R.id.phone_edit);
		mPhoneEdit.setText(AppPreferences.Reservation.getPhone());
		mPresonsCountTextView = (TextView) rootView.findViewById(R.id.persons_count_textview);
		// The tag holds the party size sent with the form; only the tag is set here, and the text
		// changes on the first plus or minus press.
		mPresonsCountTextView.setTag(2);
		ImageButton mMinusPersonButton = (ImageButton) rootView.findViewById(R.id.minus_person_button);
		mMinusPersonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int persCount=(Integer) mPresonsCountTextView.getTag();
				// The count never drops below 1; plus has no upper bound.
				if(persCount != 1) {
					persCount--;
					mPresonsCountTextView.setTag(persCount);
					mPresonsCountTextView.setText(String.format(getString(R.string.pers_count_format), persCount));
				}
			}
		});
		ImageButton mPlusPersonButton = (ImageButton) rootView.findViewById(R.id.plus_person_button);
		mPlusPersonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int persCount=(Integer) mPresonsCountTextView.getTag();
				persCount++;
				mPresonsCountTextView.setTag(persCount);
				mPresonsCountTextView.setText(String.format(getString(R.string.pers_count_format), persCount));
			}
		});
		mCommentEdit = (EditText) rootView.findViewById(R.id.comment_edit);
		Button mSendButton = (Button) rootView.findViewById(R.id.send_button);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name= mNameEdit.getText().toString();
				// Date and time are read from the button tags, not the labels, and sent as
				// dd.MM.yyyy and HH:mm.
				Calendar c=(Calendar) mDateButton.getTag();
				SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
				String date= format.format(c.getTime());
				Calendar c1=(Calendar) mTimeButton.getTag();
				SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
				String time= format1.format(c1.getTime());
				String count= Integer.toString((Integer) mPresonsCountTextView.getTag());
				String phone= mPhoneEdit.getText().toString();
				String comment= mCommentEdit.getText().toString();
				// Only the first missing field is reported; the comment may be left empty.
				if(TextUtils.isEmpty(name)) {
					Toast.makeText(getActivity(), R.string.input_name, Toast.LENGTH_SHORT).show();
				} else if(TextUtils.isEmpty(phone)) {
					Toast.makeText(getActivity(), R.string.input_phone, Toast.LENGTH_SHORT).show();
				} else {
					// Saved before sending, so onCreateView fills them in next time even if the
					// request fails.
					AppPreferences.Reservation.setName(name);
					AppPreferences.Reservation.setPhone(phone);
					// The Boolean parameters are not read by doInBackground.
					new CheckOrdersTask(name, date, time, count, phone, comment).execute(new Boolean[0]);
				}
			}
		});
		return rootView;
	}

	private String getPersonsPostfix(int count) {
		if(count>=10 && count<20) {
			return "к";
		}
		switch(count%10) {
		case 2:
		case 3:
		case 4:
			return "ка";
		default:
			return "к";
		}
	}

	private void showTimePicker() {
	    Calendar c = (Calendar) mTimeButton.getTag();
	    int hour=c.get(Calendar.HOUR_OF_DAY);
	    int minute=c.get(Calendar.MINUTE);
		// The final true selects a 24-hour picker, matching the HH:mm labels.
		new TimePickerDialog(getActivity(), this, hour, minute, true).show();
	}

	private void showDatePicker() {
	    Calendar c = (Calendar) mDateButton.getTag();
	    int year=c.get(Calendar.YEAR);
	    // Calendar.MONTH is zero-based, the same convention DatePickerDialog and onDateSet use.
	    int month=c.get(Calendar.MONTH);
	    int day=c.get(Calendar.DAY_OF_MONTH);
		new DatePickerDialog(getActivity(), this, year, month, day).show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// only the time of day is used, the date part is arbitrary
		Calendar c=new GregorianCalendar(1983,3,9,hourOfDay, minute); 
		mTimeButton.setTag(c);
		SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
		mTimeButton.setText(format1.format(c.getTime()));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar c= Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		// Zeroing down to milliseconds lets compareTo, which compares exact instants, match
		// selectedCalendar, built at midnight.
		c.set(Calendar.MILLISECOND, 0);
		Calendar selectedCalendar=new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0, 0); 
		if(selectedCalendar.before(c)) {
			Toast.makeText(getActivity(), R.string.reserve_wrong_date, Toast.LENGTH_SHORT).show();
			showDatePicker();
		} else {
			mDateButton.setTag(selectedCalendar);
			if( selectedCalendar.compareTo(c) == 0) {
				mDateButton.setText(R.string.reserve_today);
			} else {
				c.add(Calendar.DAY_OF_YEAR, 1);
				if( selectedCalendar.compareTo(c) == 0) {
					mDateButton.setText("Завтра");
				} else {
					SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy");
					mDateButton.setText(format.format(selectedCalendar.getTime()));
				}
			}
		}
	}
	
	/**
	 * Posts one reservation in the background. Build it while the fragment is attached, because
	 * the progress dialog is created from getActivity() at that moment.
	 */
	public class CheckOrdersTask extends AsyncTask<Boolean, Void, String> {
		private ProgressDialog mProgressDialog=new ProgressDialog(getActivity());
		/**
		 * Set by doInBackground on any failure and read in onPostExecute to choose between logging
		 * and showing the reply.
		 */
		protected Throwable mEx;
		private String name;
		private String date;
		private String time;
		private String count;
		private String tel;
		private String mess;

		public CheckOrdersTask(String name, String date, String time, String count, String tel, String mess) {
			this.name=name;
			this.date=date;
			this.time=time;
			this.count=count;
			this.tel=tel;
			this.mess=mess;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing the dialog fails once the activity's window is gone; such errors are
			// ignored.
			try {
				mProgressDialog.setTitle("Бронирование");
				mProgressDialog.show();
			} catch(Throwable e) {}
		}
		
		@Override
		protected String doInBackground(Boolean[] params) {
			String s = null;
			try {
				// Each value goes under the key the request expects, such as data for the date and
				// kolvo for the count, while bron carries the reserve string resource.
				List<NameValuePair> additionalHeaders=new ArrayList<NameValuePair>();
				additionalHeaders.add(new BasicNameValuePair("name", name));
				additionalHeaders.add(new BasicNameValuePair("data", date));
				additionalHeaders.add(new BasicNameValuePair("time", time));
				additionalHeaders.add(new BasicNameValuePair("kolvo", count));
				additionalHeaders.add(new BasicNameValuePair("tel", tel));
				additionalHeaders.add(new BasicNameValuePair("mess", mess));
				additionalHeaders.add(new BasicNameValuePair("bron", getString(R.string.reserve)));
				Http http=new Http();
				// The reply comes back as a string; any exception leaves it null and is kept in
				// mEx.
				s=http.performRequestClient(Http.POST_TYPE, getString(R.string.reservation_url), null, additionalHeaders, "Windows-1251");
			} catch (Throwable e) {
				mEx = e;
			}
			return s;
		}
		@Override
	    protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				mProgressDialog.dismiss();
			} catch(Throwable e) {
				
			}
			try {
				// A failure is only logged through AppLog, and the user sees no dialog.
				if(mEx != null) {
					AppLog.e(App.getInstance(), mEx);
				} else {
					// The server reply is rendered as HTML in the dialog message.
					new AlertDialogBuilder(getActivity())
					.setTitle(R.string.RESERVATION)
					.setMessage(Html.fromHtml(result))
					.show();
				} 
			} catch(Throwable ex) {
				AppLog.e(App.getInstance(), ex);
			}
		}
	}

}
