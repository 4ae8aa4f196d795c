package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.mozkra.primary.R;

import app.core.service.ForumRepository;
import app.core.support.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * A forum form: its button sends the fields to the forum; success closes the screen with a
 * result, a failure shows the server's message (or the standard one) and stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    /** Sends the form through the repository, off the main thread. */
    protected abstract ForumRepository.ActionResult send() throws Exception;

    /** Sends the form once every field is filled, and finishes with the result code on success. */
    protected void submit(final int resultCode, EditText... fields) {
        for (EditText field : fields) {
            if (TextUtils.isEmpty(field.getText())) {
                Toast.makeText(this, getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                return;
            }
        }
        new BackgroundTask<Void, Void, ForumRepository.ActionResult>() {
            @Override
            public ForumRepository.ActionResult doInBackground(Void... params) {
                try {
                    return send();
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ForumRepository.ActionResult result) {
                if (result != null && result.isSuccess) {
                    setResult(resultCode);
                    finish();
                } else {
                    String message = result != null && !TextUtils.isEmpty(result.message)
                            ? result.message : getString(R.string.standard_error_message);
                    Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    protected String text(EditText field) {
        return field.getText().toString();
    }
}
