/*
 * Holds an inflated capture prompt with a title, two data lines and accept and decline buttons,
 * and passes button clicks on to a replaceable Listener. The constructor inflates the layout and
 * registers itself as click handler for both buttons. setTo then fills the texts and sets the
 * listener, and getView returns the root for the caller to place on screen.
 */
package com.sap.mobile.healthcare.emr.ui.facets.vitalsigns;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class DataCaptureImportViewHolder implements View.OnClickListener {

	private Listener listener = null;

	private View base;
	private ImageButton acceptButton;
	private ImageButton declineButton;
	private TextView title;
	private TextView line1Data;
	private TextView line2Data;

	public DataCaptureImportViewHolder(LayoutInflater inflater) {
		// Inflated without a parent, so the root's XML layout parameters are not applied until the
		// caller adds the view to a container.
		base = inflater.inflate(R.layout.data_capture_view, null);
		this.acceptButton = (ImageButton) base.findViewById(R.id.accept_button);
		this.declineButton = (ImageButton) base.findViewById(R.id.decline_button);
		this.title = (TextView) base.findViewById(R.id.new_measure_title);
		this.line1Data = (TextView) base.findViewById(R.id.line1_data);
		this.line2Data = (TextView) base.findViewById(R.id.line2_data);

		acceptButton.setOnClickListener(this);
		declineButton.setOnClickListener(this);
	}

	public void setTo(final String title, final String line1, final String line2, Listener listener) {
		this.title.setText(title);

		// A null line leaves that TextView's earlier text in place, so a reused holder keeps old
		// values unless both lines are given.
		if (line1 != null) {
			this.line1Data.setText(line1);
		}
		if (line2 != null) {

			this.line2Data.setText(line2);
		}
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		// The buttons are told apart by identity. With no listener set, clicks do nothing.
		if (view == acceptButton) {
			this.accepted();
		} else if (view == declineButton) {
			this.declined();
		}
	}

	public interface Listener {
		void onCaptureAccepted();

		void onCaptureDeclined();
	}

	private void declined() {
		if (listener != null) {
			listener.onCaptureDeclined();
		}
	}

	private void accepted() {
		if (listener != null) {
			listener.onCaptureAccepted();
		}
	}

	public View getView() {
		return base;
	}
}
