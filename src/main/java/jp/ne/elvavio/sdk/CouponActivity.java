package jp.ne.elvavio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import javax.annotation.Nullable;

/**
 * Shows one coupon image and lets the user send it to a wallet or by email. current_coupon is read
 * and written both by background tasks and by runnables posted to handler_.
 */
public class CouponActivity extends Activity
{

    @Nullable
    ImageView coupon_image;

    @Nullable
    private Elvavio.Coupon current_coupon;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     * Background tasks route toasts, dialogs and view updates through it.
     */
    private Handler handler_ = new Handler();

    private static final String TAG = "coupon-activity";

    /**
     * Callable from background threads because the toast itself is posted to handler_.
     */
    public void toast(String text){
	final String text_ = text;
        handler_.post(new Runnable(){
            @Override
            public void run(){
                Toast.makeText(getApplicationContext(), text_, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void coupon_email() {
	// Runs off the UI thread. When no email is stored, load_email opens the dialog and returns
	// false; the dialog's Ok button saves the address and calls coupon_email again.
	new AsyncTask<Object,Object,Object>(){
	    @Override
	    protected Object doInBackground(Object... params){
		try{
		    Log.i(TAG, "sending coupon to email!");
		    if (load_email()) {
			if (current_coupon != null){
			    try {
				Log.i(TAG, "calling sdk to send the coupon");
				current_coupon.toEmail();
				toast("Coupon sent to email!");
				// The activity finishes only after a successful send; on failure it stays open.
				finish();
			    } catch(Elvavio.NoEmailProvidedException e){
				Log.e(TAG, "no email provided!", e);
				toast("Failed to send coupon!");
			    }
			} else Log.w(TAG, "current coupon is null!");
		    }
		} catch(RuntimeException e){
		    Log.e(TAG, "runtime exception", e);
		}
		return null;
	    }
	}.execute();
    }

    private boolean load_email(){
	// Mode 0 is private, and getPreferences is scoped to this activity, so the email is stored
	// only here.
	SharedPreferences sp = getPreferences(0);
	String email = sp.getString("email", "");
	// Only an empty string counts as no email; any non-empty dialog input is stored and used
	// unchanged.
	if (email.length() == 0){
	    askEmailDialog();
	    return false; // we didnt load an email because there was none. (probably the user will write it)
	} else {
	    Elvavio.setEmail(email);
	    return true; // we actually loaded an email
	}
    }

    private void askEmailDialog(){
	final Activity activity = this;
	handler_.post(new Runnable(){
	    public void run(){
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("email");
		alert.setMessage("please provide a valid email address to receive coupons");


		// Set an EditText view to get user input
		final EditText input = new EditText(activity);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    Log.i(TAG, "user provided email: "+input.getText().toString());
			    SharedPreferences sp = getPreferences(0);
			    // commit writes synchronously, so the retried load_email reads the new value.
			    sp.edit().putString("email", input.getText().toString()).commit();
			    coupon_email();
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
			    Log.i(TAG, "user did not provide an email");
			    toast("canceled");
			}
		    });

		alert.show();
	    }
	});
    }

    
    
    /**
     * The launch_from_game extra makes init take a coupon directly instead of initializing the
     * SDK. A null context is only logged.
     */
    public static void launch_from_game(@Nullable Context ctx) {
        if (ctx == null) {
            Log.e(TAG, "Cannot launch_from_game! Provided context is null.");
        } else {
            Intent intent = new Intent(ctx, CouponActivity.class);
            intent.putExtra("launch_from_game", true);
            ctx.startActivity(intent);
        }
    }
    

    protected void coupon_wallet() {
        new AsyncTask<Object,Object,Object>(){
            @Override
            protected Object doInBackground(Object... params){
                try {
                    try {
                        // With no coupon, this only takes and displays one; the user has to press
                        // again to send it to the wallet.
                        if (current_coupon == null){
                            Log.w(TAG, "Cannot send empty coupon to wallet. Getting another one.");
                            // in the case we launched the activity independantly,
                            // we might not have any coupon still (beginning of app usage).
                            // lets go fetch a coupon and try again
                            current_coupon = Elvavio.take();
                            displayCoupon();
                        } else {
                            current_coupon.toWallet();
                            toast("Coupon sent to wallet!");
                            finish(); // only finish if we succeeded at sending the coupon
                        }
                    } catch(Elvavio.NoWalletInstalledException e){
                        Log.e(TAG, "no wallet provided!", e);
                        toast("Failed to send coupon!");
                    }
                } catch(RuntimeException e){
                    Log.e(TAG, "runtime exception", e);
                }
                return null;
            }
        }.execute();
    }

    /* takes a coupon (initializing the sdk and fetching one first if needed) and displays it */
    protected void init()
    {
        // if the activity was created because user pressed button in the game,
        // the extras of current intent will probably contain a boolean that says so.
        final boolean launched_from_game = getIntent().getBooleanExtra("launch_from_game", false);
        
        final Activity activity = this;
        // every call like setImageDrawable() which is bound to a view is volontarily done in the UI thread
        // to avoid some problems like no permission to modify UI (as we're calling it from a different thread)
        new AsyncTask<Object,Object,Object>(){
            @Override
            protected Object doInBackground(Object... params){
                try {
                    // The extra defaults to false, so any launch that did not go through
                    // launch_from_game initializes the SDK here.
                    if (launched_from_game){
			Log.i(TAG, "launched from game.");
                        // we launched from the game: we can safely assume we're already activated as there is a coupon
                        // just take the coupon and display it
                        current_coupon = Elvavio.take();
                        displayCoupon();
                    } else {
			Log.i(TAG, "not launched from game.");
                        // we launched the activity from an independant source (icon press?)
                        // we need to activate the waku waku sdk ourselves...
                        try {
                            Elvavio.init(activity, "todo",
                                          "todo",
                                          false, "landscape", 10);
                        } catch(Elvavio.InitException e) {
                            Log.e(TAG, "failed to initialize the WAKU-WAKU SDK", e);
                            // The catch below logs it, and the task ends there.
                            throw new RuntimeException("Waku-Waku initializatoin failed after independant launch (not from game)!");
                        }
                        
                        // if we end up at 0 coupons, we'll want to fetch some more.
                        Elvavio.whenNoCouponLeft(new Runnable(){
                                @Override
                                public void run(){
                                    // @todo: if this callback is called, it would be interesting
                                    // to reuse displayCoupon() within this function. but performing an asyntask in an asyntask? :( 
                                    Elvavio.fetch(1);
                                }
                            });
                        // we fetch a coupon
                        Elvavio.fetch(1);
                        
                        // we display a new coupon after a delay.
                        // give the system some time to actually download a coupon :)
                        handler_.postDelayed(new Runnable(){
                                                 @Override
                                                 public void run(){
                                                     current_coupon = Elvavio.take();
                                                     displayCoupon();
                                                 }
                                             }, 1500);
                    }
                } catch(RuntimeException e){
                    Log.e("CouponActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * getDrawable runs in a background task; only setImageDrawable is posted to the UI thread.
     */
    protected void displayCoupon(){
        new AsyncTask<Object,Object,Object>(){
            @Override
            protected Object doInBackground(Object... params){
                try {
                    Log.i(TAG, "displaying coupon");
                    if (current_coupon == null){
                        toast("no coupon fetched!");
                        Log.w(TAG, "no current coupon fetched!");
                    } else {
                        displayCoupon(current_coupon.getDrawable());
                    }
                } catch(RuntimeException e){
                    Log.e(TAG, "runtime exception", e);
                }
                return null;
            }
        }.execute();
    }

    protected void displayCoupon(Drawable drawable){
        final Drawable drawable_ = drawable;
        // the handler runs this on the UI thread
        handler_.post(new Runnable(){
                @Override
                public void run(){
                    try{
                        Log.i(TAG,"displaying drawable from coupon");
                        // coupon_image is null if the layout has no R.id.coupon_image; the
                        // exception that follows is caught and logged.
                        coupon_image.setImageDrawable(drawable_);
                    }catch(RuntimeException e){
			Log.e(TAG, "runtime exception", e);
		    }
                }
            });
    }

    /**
     * Runs after every setContentView overload so the fields and handlers follow the current
     * layout. A missing button just gets no handler.
     */
    private void afterSetContentView() {
        coupon_image = (ImageView)findViewById(R.id.coupon_image);

        View view = findViewById(R.id.coupon_wallet);
        if (view != null){
            view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        coupon_wallet();
                    }
                });
        }

        view = findViewById(R.id.coupon_email);
        if (view != null){
            view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        coupon_email();
                    }
                });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        afterSetContentView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(@Nullable View view, @Nullable ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        afterSetContentView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(@Nullable View view)
    {
        super.setContentView(view);
        afterSetContentView();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must run before init so coupon_image is already looked up when a coupon is displayed.
	setContentView(R.layout.activity_coupon);
        init();
    }
    
}
