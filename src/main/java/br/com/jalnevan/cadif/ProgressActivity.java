/*
 * Shows a status line, a progress line and a progress bar, driven by three local broadcasts. The
 * broadcasts carry no payload except the enable flag. When they fire, the receivers read the
 * static msg1, msg2, max and progress of TransmitirVendasService, so the sender must set those
 * fields before broadcasting. Receivers are registered in onCreate and unregistered in onDestroy.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressActivity extends Activity {

	private TextView txtStatusTransmissao;

	private TextView txtProgressoTransmissao;

	private ProgressBar pgrTransmissao;

	/**
	 * Handles setStatusTransmissao: a non-empty msg1 starts a new stage, which resets the bar to 0
	 * and clears the progress text. max is applied on every broadcast.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (!TransmitirVendasService.msg1.equals("")) {

				txtStatusTransmissao.setText(TransmitirVendasService.msg1);

				pgrTransmissao.setProgress(0);

				txtProgressoTransmissao.setText("");

			}

			pgrTransmissao.setMax(TransmitirVendasService.max);

		}

	};

	/**
	 * Handles setProgressTransmissao: the text changes only when msg2 is non-empty, but the bar
	 * always moves to progress.
	 */
	private BroadcastReceiver mMessageReceiver2 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (!TransmitirVendasService.msg2.equals("")) {

				txtProgressoTransmissao.setText(TransmitirVendasService.msg2);

			}

			pgrTransmissao.setProgress(TransmitirVendasService.progress);

		}

	};

	private BroadcastReceiver mMessageReceiver3 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing extra defaults to true, so a bare setEnable broadcast closes the screen;
			// only an explicit false keeps it open.
			boolean enable = intent.getBooleanExtra("enable", true);

			if (enable) {

				finish();

			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,

		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		setContentView(R.layout.activity_progress);

		txtStatusTransmissao = (TextView) findViewById(R.id.txtStatusTransmissao);

		txtProgressoTransmissao = (TextView) findViewById(R.id.txtProgressoTransmissao);

		pgrTransmissao = (ProgressBar) findViewById(R.id.pgrTransmissao);

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("setStatusTransmissao"));

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver2,
				new IntentFilter("setProgressTransmissao"));

		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver3, new IntentFilter("setEnable"));

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Unregistering stops the manager from delivering to receivers that touch views of a
		// destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver2);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver3);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.progress, menu);

		return true;

	}

}
