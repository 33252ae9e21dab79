/*
 * Drives an account screen that switches between a main panel, an email login form, a registration
 * form and a loading panel by showing and hiding layouts, and signs the user in through Firebase
 * Auth with an email and password, a Facebook access token or a Google ID token. onViewCreated
 * runs a fixed setup chain, and later steps read fields that earlier steps fill in. Each sign-in
 * path writes its credential into an AccountStore, and restoreSession replays that credential when
 * the view is next created. The shared loggedIn flag decides whether the login button opens the
 * form or the logout dialog. Facebook and Google sign-in activities report back through
 * onActivityResult.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravato.datota.animetv.activities.FavoriteMovieActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

/**
 * The fragment is its own click listener, so one onClick dispatches every tap. It is also the
 * connection-failure listener that configureGoogleSignIn hands to the auto-managed Google client.
 */
public class LoginFragment extends Fragment
        implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    private ImageView ivLogin, ivShowPassRegister, ivShowPassLogin, btnBackLogin, btnBackRegister;
    private LinearLayout lnLogin, lnMain, lnRegister, lnInfoLogin, lnInfoUser, lnLoading;
    private EditText edtEmail, edtPassword, edtEmailRegister, edtPasswordRegister;
    private TextView tvLogin, tvUser, tvLoginAction, tvGoRegister, tvRegisterAction;
    private TextView tvGoFavAnime, tvRecommendAime;
    private TextView titleFavorite, contentFavorite, titleUserRecommend, contentUserRecommend;
    private TextView titleSign, contentAccount, contentAccount2, titleAccount;
    private LinearLayout lnHeaderLogin, lnHeaderRegister;
    private TextView titleLoginFast, titleLoginNormal, titleFacebook, titleGoogle;
    private RelativeLayout loginFacebook, loginGoogle, rlMain;
    /**
     * Set only in loadPreferences, and only when an activity is attached; otherwise it stays null.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Read from the "display_mode" preference, defaulting to 0 when the key is absent; only the
     * value 1 changes any colours in applyTheme.
     */
    private int modeDisplay;

    /**
     * The SDK button is never tapped directly; the loginFacebook row forwards to it through
     * performClick.
     */
    private LoginButton loginButton;
    /**
     * Must receive every activity result (see onActivityResult) or the FacebookCallback registered
     * in setupFacebookLogin never fires.
     */
    private CallbackManager callbackManager;
    /**
     * Stays null if no activity was attached when configureGoogleSignIn ran.
     */
    private GoogleApiClient googleApiClient;
    private FirebaseAuth firebaseAuth;
    /**
     * Created in restoreSession; it is non-null only when an activity was attached at that point.
     */
    private AccountStore accountStorage;
    /**
     * loggedIn starts false and is set to true by every successful sign-in or restore. The two
     * visibility flags start false, meaning masked, and survive view recreation because they live
     * on the fragment instance.
     */
    private boolean loggedIn, passwordRegisterVisible = false, passwordLoginVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before applyTheme, which reads modeDisplay.
        loadPreferences();
        // Every later step dereferences the bound views, so this has to come second.
        bindViews(view);
        configureGoogleSignIn();
        setupFacebookLogin(view);
        // Besides choosing the signed-in or signed-out layout, this assigns firebaseAuth, which
        // loginWithEmail, registerWithEmail and both token sign-ins use. Click listeners are
        // attached only afterwards, so no tap can reach a null firebaseAuth.
        restoreSession();
        bindListeners();
        applyTheme(modeDisplay);
    }


    /**
     * When the fragment is detached, every field here stays at its default, so modeDisplay remains
     * 0 and the layout's day colours stay in place.
     */
    private void loadPreferences() {
        if (getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            modeDisplay = sharedPreferences.getInt("display_mode", 0);
        }
    }

    /**
     * Only mode 1 recolours the views, into the night palette. Any other value leaves whatever
     * colours the views already have, because the day colours come from the layout. Passing 0 to a
     * view that is already night-themed therefore does not switch it back.
     */
    private void applyTheme(int mode) {
        if (mode == 1) {
            rlMain.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            lnLogin.setBackgroundColor(getResources().getColor(R.color.night_bg_item));
            titleFavorite.setTextColor(getResources().getColor(R.color.colorWhite));
            titleUserRecommend.setTextColor(getResources().getColor(R.color.colorWhite));
            contentFavorite.setTextColor(getResources().getColor(R.color.colorGray));
            contentUserRecommend.setTextColor(getResources().getColor(R.color.colorGray));
            titleSign.setTextColor(getResources().getColor(R.color.colorWhite));
            contentAccount.setTextColor(getResources().getColor(R.color.colorGray));
            contentAccount2.setTextColor(getResources().getColor(R.color.colorGray));
            titleAccount.setTextColor(getResources().getColor(R.color.colorWhite));
            tvGoRegister.setTextColor(getResources().getColor(R.color.colorOrange));
            titleGoogle.setTextColor(getResources().getColor(R.color.colorWhite));
            titleFacebook.setTextColor(getResources().getColor(R.color.colorWhite));
            titleLoginFast.setTextColor(getResources().getColor(R.color.colorWhite));
            titleLoginNormal.setTextColor(getResources().getColor(R.color.colorWhite));
            edtPasswordRegister.setTextColor(getResources().getColor(R.color.colorWhite));
            edtPassword.setTextColor(getResources().getColor(R.color.colorWhite));
            edtEmailRegister.setTextColor(getResources().getColor(R.color.colorWhite));
            edtEmail.setTextColor(getResources().getColor(R.color.colorWhite));
            edtPasswordRegister.setHintTextColor(getResources().getColor(R.color.colorGray));
            edtPassword.setHintTextColor(getResources().getColor(R.color.colorGray));
            edtEmailRegister.setHintTextColor(getResources().getColor(R.color.colorGray));
            edtEmail.setHintTextColor(getResources().getColor(R.color.colorGray));
            lnHeaderRegister.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            lnHeaderLogin.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            loginGoogle.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
            loginFacebook.setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
    }

    /**
     * Dispatches by reference comparison against the fields filled in bindViews. A view registered
     * in bindListeners without a matching branch here is silently ignored. tvLogin and ivLogin
     * share one action.
     */
    @Override
    public void onClick(View v) {
        if (v == tvLogin) {
            toggleLoginForm();
        } else if (v == tvRecommendAime) {
            sendFeedbackEmail();
        } else if (v == ivLogin) {
            toggleLoginForm();
        } else if (v == btnBackLogin) {
            // Going back from the login form returns to the main panel.
            lnLogin.setVisibility(View.GONE);
            lnMain.setVisibility(View.VISIBLE);
        } else if (v == btnBackRegister) {
            // Going back from registration returns to the login form, not to the main panel.
            lnRegister.setVisibility(View.GONE);
            lnLogin.setVisibility(View.VISIBLE);
        } else if (v == tvLoginAction) {
            // Without a connection only a toast is shown and the form stays open.
            if (AppUtils.isNetworkAvailable(getActivity())) {
                loginWithEmail();
            } else {
                Toast.makeText(getActivity(), R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
        } else if (v == tvGoRegister) {
            goToRegisterForm();
        } else if (v == tvRegisterAction) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                registerWithEmail();
            } else {
                Toast.makeText(getActivity(), R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
        } else if (v == tvGoFavAnime) {
            startActivity(new Intent(getActivity(), FavoriteMovieActivity.class));
        } else if (v == ivShowPassRegister) {
            togglePasswordRegister();
        } else if (v == ivShowPassLogin) {
            togglePasswordLogin();
        } else if (v == loginFacebook) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                // The form is hidden behind the loading panel while the external flow runs. The
                // FacebookCallback's onCancel and onError undo this, and the Firebase sign-in
                // undoes it on success or failure.
                lnLoading.setVisibility(View.VISIBLE);
                lnLogin.setVisibility(View.GONE);
                // Clearing WebView cookies and the SDK's current access token means the Facebook
                // login starts without the previous session's token or cookies.
                CookieManager.getInstance().removeAllCookie();
                AccessToken.setCurrentAccessToken(null);
                // The click on the hidden SDK button starts the Facebook login. Its result reaches
                // callbackManager through onActivityResult.
                loginButton.performClick();
            } else {
                Toast.makeText(getActivity(), R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
        } else if (v == loginGoogle) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                lnLoading.setVisibility(View.VISIBLE);
                lnLogin.setVisibility(View.GONE);
                // Uses the client built in configureGoogleSignIn, whose options request an ID
                // token and email.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                // This request code must equal the one checked in onActivityResult, or the result
                // is never turned into a Firebase sign-in.
                startActivityForResult(signInIntent, 2468);
            } else {
                Toast.makeText(getActivity(), R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Looks up every view once and stores it in a field. It then forces the starting panel state,
     * so whatever visibility the layout declares is overridden.
     */
    public void bindViews(View view) {
        ivLogin = view.findViewById(R.id.ivLogin);
        ivShowPassRegister = view.findViewById(R.id.ivShowPass);
        ivShowPassLogin = view.findViewById(R.id.ivShowPassLogin);
        tvLogin = view.findViewById(R.id.tvLogin);
        btnBackLogin = view.findViewById(R.id.btnBackLogin);
        btnBackRegister = view.findViewById(R.id.btnBackRegister);
        lnLogin = view.findViewById(R.id.lnLogin);
        lnMain = view.findViewById(R.id.lnMain);
        lnRegister = view.findViewById(R.id.lnRegister);
        lnInfoLogin = view.findViewById(R.id.lnInfoLogin);
        lnInfoUser = view.findViewById(R.id.lnInfoUser);
        edtEmail = view.findViewById(R.id.edtEmail);
        edtPassword = view.findViewById(R.id.edtPassword);
        edtEmailRegister = view.findViewById(R.id.edtEmailRegister);
        edtPasswordRegister = view.findViewById(R.id.edtPasswordRegister);
        tvLoginAction = view.findViewById(R.id.tvLoginAction);
        tvGoRegister = view.findViewById(R.id.tvGoRegister);
        tvRegisterAction = view.findViewById(R.id.tvRegisterAction);
        lnLoading = view.findViewById(R.id.lnLoading);
        tvUser = view.findViewById(R.id.tvUser);
        tvGoFavAnime = view.findViewById(R.id.tvGoFavAnime);
        tvRecommendAime = view.findViewById(R.id.tvRecommendAime);
        rlMain = view.findViewById(R.id.rlMain);
        titleFavorite = view.findViewById(R.id.titleFavorite);
        titleUserRecommend = view.findViewById(R.id.titleUserRecommend);
        contentUserRecommend = view.findViewById(R.id.contentUserRecommend);
        contentFavorite = view.findViewById(R.id.contentFavorite);
        titleSign = view.findViewById(R.id.titleSign);
        contentAccount = view.findViewById(R.id.contentAccount);
        contentAccount2 = view.findViewById(R.id.contentAccount2);
        titleAccount = view.findViewById(R.id.titleAccount);
        lnHeaderLogin = view.findViewById(R.id.lnHeaderLogin);
        lnHeaderRegister = view.findViewById(R.id.lnHeaderRegister);
        titleLoginFast = view.findViewById(R.id.titleLoginFast);
        titleLoginNormal = view.findViewById(R.id.titleLoginNormal);
        loginFacebook = view.findViewById(R.id.loginFacebook);
        loginGoogle = view.findViewById(R.id.loginGoogle);
        titleFacebook = view.findViewById(R.id.titleFacebook);
        titleGoogle = view.findViewById(R.id.titleGoogle);

        // At the start only the main panel with its signed-out info is visible. restoreSession may
        // then swap in the user info block.
        lnMain.setVisibility(View.VISIBLE);
        lnInfoLogin.setVisibility(View.VISIBLE);
        lnLogin.setVisibility(View.GONE);
        lnRegister.setVisibility(View.GONE);
        lnInfoUser.setVisibility(View.GONE);
        lnLoading.setVisibility(View.GONE);
    }

    /**
     * Registers this fragment for every clickable view that onClick compares against. It must run
     * after bindViews, because a listener cannot be set on a null view.
     */
    public void bindListeners() {
        ivLogin.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        btnBackLogin.setOnClickListener(this);
        btnBackRegister.setOnClickListener(this);
        tvLoginAction.setOnClickListener(this);
        tvGoRegister.setOnClickListener(this);
        tvRegisterAction.setOnClickListener(this);
        tvGoFavAnime.setOnClickListener(this);
        tvRecommendAime.setOnClickListener(this);
        ivShowPassRegister.setOnClickListener(this);
        ivShowPassLogin.setOnClickListener(this);
        loginFacebook.setOnClickListener(this);
        loginGoogle.setOnClickListener(this);
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's Done or Go key on the password field submits exactly as tapping
                // tvLoginAction does, with the same network check.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        loginWithEmail();
                    } else {
                        Toast.makeText(getActivity(), R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false leaves the action unconsumed, so the framework still applies its
                // default handling after the login starts.
                return false;
            }
        });
        edtPasswordRegister.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same submit-on-Done behaviour for the registration form, calling
                // registerWithEmail.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        registerWithEmail();
                    } else {
                        Toast.makeText(getActivity(), R.string.not_connection_internet, Toast.LENGTH_SHORT).show();
                    }
                }
                // Unconsumed, as in the login listener.
                return false;
            }
        });
    }


    /**
     * Picks the screen state by priority. First comes a stored email together with a live Firebase
     * user, then a stored Facebook token, then a stored Google token, and otherwise the signed-out
     * state. For example, if the email "a@b" is stored, getCurrentUser() is null and a Facebook
     * token exists, the Facebook token is replayed. The token branches finish asynchronously, so
     * until their callback runs, loggedIn stays false and the signed-out info from bindViews
     * remains visible.
     */
    public void restoreSession() {
        if (getActivity() != null) {
            accountStorage = new AccountStore(getActivity());
        }
        firebaseAuth = FirebaseAuth.getInstance();
        // Emptied first so a label from an earlier state never shows while an asynchronous restore
        // is still pending.
        tvUser.setText("");

        if (accountStorage != null) {
            String email = accountStorage.getEmail();
            String fbToken = accountStorage.getFacebook();
            String ggToken = accountStorage.getGoogle();

            // Any stored password is wiped on every restore. The sign-in paths also write null, so
            // no password is kept after this point.
            if (accountStorage.getPassword() != null) {
                accountStorage.setPassword(null);
            }

            // The email branch needs both a non-empty stored email and a current Firebase user. An
            // email left behind without a Firebase user falls through to the token checks.
            if (email != null && !TextUtils.isEmpty(email) && firebaseAuth.getCurrentUser() != null) {
                loggedIn = true;
                ivLogin.setImageResource(R.drawable.avatar);
                tvLogin.setText(R.string.logout_title);
                tvLogin.setBackgroundResource(R.drawable.bg_button_logout);
                lnInfoLogin.setVisibility(View.GONE);
                lnInfoUser.setVisibility(View.VISIBLE);
                tvUser.setText(accountStorage.getEmail());
            } else if (fbToken != null && !TextUtils.isEmpty(fbToken)) {
                // The token is checked for emptiness before the replay, because an empty token
                // would only produce a failed sign-in and clear the store.
                restoreFacebookSession(fbToken);
            } else if (ggToken != null && !TextUtils.isEmpty(ggToken)) {
                restoreGoogleSession(ggToken);
            } else {
                ivLogin.setImageResource(R.drawable.thumb_account);
                tvLogin.setText(R.string.login_title);
                tvLogin.setBackgroundResource(R.drawable.bg_button_login);
                lnInfoLogin.setVisibility(View.VISIBLE);
                lnInfoUser.setVisibility(View.GONE);
            }
        } else {
            // Without an attached activity no AccountStore exists, so the signed-out state is
            // shown.
            ivLogin.setImageResource(R.drawable.thumb_account);
            tvLogin.setText(R.string.login_title);
            tvLogin.setBackgroundResource(R.drawable.bg_button_login);
            lnInfoLogin.setVisibility(View.VISIBLE);
            lnInfoUser.setVisibility(View.GONE);
        }

        // Reapplies the mask state from the flags so a recreated view matches the toggles. On
        // first creation both flags are false, so both fields start masked.
        if (!passwordRegisterVisible) {
            ivShowPassRegister.setImageResource(R.drawable.ic_eye_gray);
            edtPasswordRegister.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            ivShowPassRegister.setImageResource(R.drawable.ic_eye);
            edtPasswordRegister.setTransformationMethod(null);
        }

        if (!passwordLoginVisible) {
            ivShowPassLogin.setImageResource(R.drawable.ic_eye_gray);
            edtPassword.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            ivShowPassLogin.setImageResource(R.drawable.ic_eye);
            edtPassword.setTransformationMethod(null);
        }
    }

    /**
     * Flips the flag, the eye icon and the transformation together so all three stay in step.
     * setSelection puts the cursor back at the end of the text after the transformation method is
     * swapped.
     */
    private void togglePasswordRegister() {
        if (passwordRegisterVisible) {
            passwordRegisterVisible = false;
            ivShowPassRegister.setImageResource(R.drawable.ic_eye_gray);
            edtPasswordRegister.setTransformationMethod(new PasswordTransformationMethod());
            edtPasswordRegister.setSelection(edtPasswordRegister.getText().toString().length());
        } else {
            passwordRegisterVisible = true;
            ivShowPassRegister.setImageResource(R.drawable.ic_eye);
            edtPasswordRegister.setTransformationMethod(null);
            edtPasswordRegister.setSelection(edtPasswordRegister.getText().toString().length());
        }
    }

    /**
     * Same toggle for the login password field, driven by passwordLoginVisible.
     */
    private void togglePasswordLogin() {
        if (passwordLoginVisible) {
            passwordLoginVisible = false;
            ivShowPassLogin.setImageResource(R.drawable.ic_eye_gray);
            edtPassword.setTransformationMethod(new PasswordTransformationMethod());
            edtPassword.setSelection(edtPassword.getText().toString().length());
        } else {
            passwordLoginVisible = true;
            ivShowPassLogin.setImageResource(R.drawable.ic_eye);
            edtPassword.setTransformationMethod(null);
            edtPassword.setSelection(edtPassword.getText().toString().length());
        }
    }

    /**
     * When signed out, opens a blank login form in place of the main panel. When signed in, the
     * same button asks for confirmation to log out instead.
     */
    private void toggleLoginForm() {
        if (!loggedIn) {
            lnLogin.setVisibility(View.VISIBLE);
            lnMain.setVisibility(View.GONE);
            edtEmail.setText("");
            edtPassword.setText("");
            if (getActivity() != null) {
                // Both fields have their keyboard dismissed so the form opens without the keyboard
                // covering it.
                AppUtils.hideKeyboard(edtEmail, getActivity());
                AppUtils.hideKeyboard(edtPassword, getActivity());
            }
        } else {
            showLogoutDialog();
        }
    }

    /**
     * Moves from the login form to an empty registration form. Clearing the fields drops any text
     * left from an earlier attempt.
     */
    private void goToRegisterForm() {
        lnRegister.setVisibility(View.VISIBLE);
        lnLogin.setVisibility(View.GONE);
        edtEmailRegister.setText("");
        edtPasswordRegister.setText("");
        if (getActivity() != null) {
            AppUtils.hideKeyboard(edtEmailRegister, getActivity());
            AppUtils.hideKeyboard(edtPasswordRegister, getActivity());
        }
    }

    /**
     * Nothing happens if the fragment is detached, because the builder needs an activity context.
     */
    private void showLogoutDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.logout_title))
                    .setMessage(R.string.want_to_logout);

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling leaves every session and stored credential untouched.
                    dialog.cancel();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both the Firebase sign-out and the store clear are needed. If the store kept
                    // its token, restoreSession would replay it and sign the user back in the next
                    // time the view is created.
                    firebaseAuth.signOut();
                    accountStorage.clear();
                    lnInfoLogin.setVisibility(View.VISIBLE);
                    lnInfoUser.setVisibility(View.GONE);
                    loggedIn = false;
                    ivLogin.setImageResource(R.drawable.thumb_account);
                    tvLogin.setText(R.string.login_title);
                    tvLogin.setBackgroundResource(R.drawable.bg_button_login);
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Trims both inputs, then validates them. Both fields are checked before deciding, so an empty
     * email and an empty password show their errors at the same time. Firebase is called only when
     * check is still 0.
     */
    private void loginWithEmail() {
        if (getActivity() != null) {
            AppUtils.hideKeyboard(edtEmail, getActivity());
            AppUtils.hideKeyboard(edtPassword, getActivity());
        }

        final String email = edtEmail.getText().toString().trim();
        final String password = edtPassword.getText().toString().trim();
        int check = 0;

        if (TextUtils.isEmpty(email)) {
            check = 1;
            edtEmail.setError(getString(R.string.mandatory));
        }
        if (TextUtils.isEmpty(password)) {
            check = 1;
            edtPassword.setError(getString(R.string.mandatory));
        }
        if (check == 0) {
            // The form is hidden behind the loading panel for the duration of the request. The
            // complete listener hides the loading panel whatever the outcome.
            lnLoading.setVisibility(View.VISIBLE);
            lnLogin.setVisibility(View.GONE);
            // The complete, success and failure listeners are each invoked for the same task. The
            // complete listener handles the loading panel, and the other two restore either the
            // main panel or the form.
            firebaseAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            lnLoading.setVisibility(View.GONE);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            try {
                                // Storing the email lets restoreSession take the email branch
                                // later, as long as Firebase still reports a current user.
                                accountStorage.setEmail(email);
                                accountStorage.setPassword(null);
                                accountStorage.setUid(authResult.getUser().getUid());
                                Toast.makeText(getActivity(), R.string.login_success, Toast.LENGTH_SHORT).show();
                                // The login form was already hidden at submit, so showing the main
                                // panel completes the return to it.
                                lnMain.setVisibility(View.VISIBLE);
                                loggedIn = true;
                                ivLogin.setImageResource(R.drawable.avatar);
                                tvLogin.setText(R.string.logout_title);
                                tvLogin.setBackgroundResource(R.drawable.bg_button_logout);
                                edtEmail.setText("");
                                edtPassword.setText("");

                                lnInfoLogin.setVisibility(View.GONE);
                                lnInfoUser.setVisibility(View.VISIBLE);
                                tvUser.setText(email);
                            } catch (Exception e) {
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The form comes back with the typed email and password kept, so the
                            // user can correct and resubmit.
                            lnLogin.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Validation runs in a fixed order, and a later setError on the same field replaces an earlier
     * one. For example, an empty password first gets the "mandatory" error and then the
     * six-character error, because length 0 is less than 6. An empty email likewise ends with the
     * invalid-email error, because "" contains no "@".
     */
    private void registerWithEmail() {
        if (getActivity() != null) {
            AppUtils.hideKeyboard(edtEmailRegister, getActivity());
            AppUtils.hideKeyboard(edtPasswordRegister, getActivity());
        }

        final String email = edtEmailRegister.getText().toString().trim();
        String password = edtPasswordRegister.getText().toString().trim();
        int check = 0;

        if (TextUtils.isEmpty(email)) {
            check = 1;
            edtEmailRegister.setError(getString(R.string.mandatory));
        }

        if (TextUtils.isEmpty(password)) {
            check = 1;
            edtPasswordRegister.setError(getString(R.string.mandatory));
        }

        // The length is measured after trimming, so "  abc12 " counts as 5 characters and is
        // rejected.
        if (password.length() < 6) {
            check = 1;
            edtPasswordRegister.setError(getString(R.string.least_six_char));
        }

        // Only the presence of "@" is checked locally; for example, "a@" passes this check and is
        // left to Firebase to accept or reject.
        if (!email.contains("@")) {
            check = 1;
            edtEmailRegister.setError(getString(R.string.invalid_email));
        }

        if (check == 0) {
            lnLoading.setVisibility(View.VISIBLE);
            lnRegister.setVisibility(View.GONE);
            // The success branch shows the main panel and clears the fields. It does not change
            // loggedIn or write to AccountStore.
            firebaseAuth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            lnLoading.setVisibility(View.GONE);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                            Toast.makeText(getActivity(), R.string.register_success, Toast.LENGTH_SHORT).show();
                            lnMain.setVisibility(View.VISIBLE);
                            edtEmailRegister.setText("");
                            edtPasswordRegister.setText("");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            lnRegister.setVisibility(View.VISIBLE);
                            // The error is recognised by matching text inside the exception's
                            // string form. Any other failure gets the generic register_failed
                            // toast.
                            if (e.toString().contains("The email address is already in use by another account")) {
                                Toast.makeText(getActivity(), "Địa chỉ email đã được một tài khoản khác sử dụng. Vui lòng sử dụng email khác!", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.register_failed, Toast.LENGTH_SHORT).show();
                                lnRegister.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * If no mail app can take the message, the thrown ActivityNotFoundException becomes a toast
     * instead of a crash.
     */
    private void sendFeedbackEmail() {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // This MIME type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@animeteam.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Đề xuất anime: . . .");
            // A null resolveActivity result is rethrown as the same exception the catch block
            // already handles, so a device without a mail app gets the same toast as a failed
            // launch.
            if (emailIntent.resolveActivity(getActivity().getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            startActivity(Intent.createChooser(emailIntent, "Gửi email..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.device_not_email, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * requestIdToken with the web client id makes the returned account carry the ID token that
     * signInWithGoogleAccount turns into a Firebase credential. enableAutoManage ties the client's
     * connection to the activity lifecycle and reports failures to onConnectionFailed.
     */
    private void configureGoogleSignIn() {
        if (getActivity() != null) {
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    /**
     * A fresh CallbackManager is created for each view creation, and the FacebookCallback is
     * registered on the hidden SDK button.
     */
    private void setupFacebookLogin(View view) {
        callbackManager = CallbackManager.Factory.create();
        loginButton = view.findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.clearPermissions();
        // Binding the button to this fragment makes the SDK start its activity from the fragment,
        // so the result comes back to this fragment's onActivityResult.
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The loading panel stays visible here, because the Firebase exchange still has to
                // finish.
                signInWithFacebookToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // A cancelled or failed Facebook login puts the form back in place of the loading
                // panel.
                lnLoading.setVisibility(View.GONE);
                lnLogin.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(FacebookException error) {
                lnLoading.setVisibility(View.GONE);
                lnLogin.setVisibility(View.VISIBLE);
                Log.e("AccountLogin", "onError: " + error.toString());
            }
        });
    }

    /**
     * Exchanges the Facebook access token for a Firebase credential. The complete listener hides
     * the loading panel for both outcomes.
     */
    private void signInWithFacebookToken(final AccessToken token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        lnLoading.setVisibility(View.GONE);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        if (getActivity() != null) {
                            // The Facebook token is stored and the email, password and Google
                            // entries are nulled. Because only the Facebook entry is left set,
                            // restoreSession's priority picks the Facebook branch next time.
                            AccountStore accountStorage = new AccountStore(getActivity());
                            accountStorage.setFacebook(token.getToken());
                            accountStorage.setUid(authResult.getUser().getUid());
                            accountStorage.setEmail(null);
                            accountStorage.setPassword(null);
                            accountStorage.setGoogle(null);

                            Toast.makeText(getActivity(), R.string.login_success, Toast.LENGTH_SHORT).show();
                            lnMain.setVisibility(View.VISIBLE);
                            loggedIn = true;
                            tvLogin.setText(R.string.logout_title);
                            tvLogin.setBackgroundResource(R.drawable.bg_button_logout);
                            edtEmail.setText("");
                            edtPassword.setText("");

                            lnInfoLogin.setVisibility(View.GONE);
                            lnInfoUser.setVisibility(View.VISIBLE);
                            // The header shows the provider's display name rather than an email.
                            tvUser.setText(authResult.getUser().getDisplayName());
                            if (authResult.getUser().getPhotoUrl() != null) {
                                // The photo is fitted, centre-cropped and cut to a circle. The
                                // same drawable is used while loading and on error.
                                Picasso.get()
                                        .load(authResult.getUser().getPhotoUrl())
                                        .placeholder(R.drawable.bg_item_enable)
                                        .error(R.drawable.bg_item_enable)
                                        .fit()
                                        .centerCrop()
                                        .transform(new CircleTransform())
                                        .into(ivLogin);
                            } else {
                                ivLogin.setImageResource(R.drawable.avatar);
                            }
                        } else {
                            // With the fragment detached, nothing is stored and only the form's
                            // visibility is restored.
                            lnLogin.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the form returns and the error text is logged under the
                        // "AccountLogin" tag.
                        lnLogin.setVisibility(View.VISIBLE);
                        Log.e("AccountLogin", "onFailure: " + e.toString());
                        Toast.makeText(getActivity(), "Đăng nhập thất bại. Vui lòng thử lại sau", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The ID token exists because configureGoogleSignIn requested it. The access-token argument is
     * null, so Firebase receives only the ID token.
     */
    private void signInWithGoogleAccount(final GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        lnLoading.setVisibility(View.GONE);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        if (getActivity() != null) {
                            // The Google ID token is stored and the Facebook entry is nulled, so
                            // restoreSession's priority picks the Google branch next time.
                            AccountStore accountStorage = new AccountStore(getActivity());
                            accountStorage.setGoogle(acct.getIdToken());
                            accountStorage.setUid(authResult.getUser().getUid());
                            accountStorage.setEmail(null);
                            accountStorage.setPassword(null);
                            accountStorage.setFacebook(null);

                            Toast.makeText(getActivity(), R.string.login_success, Toast.LENGTH_SHORT).show();
                            lnMain.setVisibility(View.VISIBLE);
                            loggedIn = true;
                            tvLogin.setText(R.string.logout_title);
                            tvLogin.setBackgroundResource(R.drawable.bg_button_logout);
                            edtEmail.setText("");
                            edtPassword.setText("");

                            lnInfoLogin.setVisibility(View.GONE);
                            lnInfoUser.setVisibility(View.VISIBLE);
                            tvUser.setText(authResult.getUser().getDisplayName());
                            if (authResult.getUser().getPhotoUrl() != null) {
                                Picasso.get()
                                        .load(authResult.getUser().getPhotoUrl())
                                        .placeholder(R.drawable.bg_item_enable)
                                        .error(R.drawable.bg_item_enable)
                                        .fit()
                                        .centerCrop()
                                        .transform(new CircleTransform())
                                        .into(ivLogin);
                            } else {
                                ivLogin.setImageResource(R.drawable.avatar);
                            }
                        } else {
                            lnLogin.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        lnLogin.setVisibility(View.VISIBLE);
                        Log.e("AccountLogin", "onFailure: " + e.toString());
                        Toast.makeText(getActivity(), "Đăng nhập thất bại. Vui lòng thử lại sau", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Replays a stored Facebook token through FirebaseAuth.getInstance(), which is the same shared
     * instance held in firebaseAuth. No loading panel is involved, so the complete listener has
     * nothing to do.
     */
    private void restoreFacebookSession(final String token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                    }
                })
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        // A successful replay switches the header into the signed-in state and
                        // sets loggedIn, so the login button opens the logout dialog from then on.
                        loggedIn = true;
                        ivLogin.setImageResource(R.drawable.avatar);
                        tvLogin.setText(R.string.logout_title);
                        tvLogin.setBackgroundResource(R.drawable.bg_button_logout);

                        lnInfoLogin.setVisibility(View.GONE);
                        lnInfoUser.setVisibility(View.VISIBLE);
                        tvUser.setText(authResult.getUser().getDisplayName());
                        if (authResult.getUser().getPhotoUrl() != null) {
                            Picasso.get()
                                    .load(authResult.getUser().getPhotoUrl())
                                    .placeholder(R.drawable.bg_item_enable)
                                    .error(R.drawable.bg_item_enable)
                                    .fit()
                                    .centerCrop()
                                    .transform(new CircleTransform())
                                    .into(ivLogin);
                        } else {
                            ivLogin.setImageResource(R.drawable.avatar);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A rejected token clears every stored credential, so the next
                        // restoreSession falls through to the signed-out state instead of
                        // retrying. accountStorage is non-null here, because this method is only
                        // reached from inside restoreSession's non-null branch.
                        Toast.makeText(getActivity(), "Phiên làm việc hết hạn. Vui lòng đăng nhập lại", Toast.LENGTH_LONG).show();
                        ivLogin.setImageResource(R.drawable.thumb_account);
                        tvLogin.setText(R.string.login_title);
                        tvLogin.setBackgroundResource(R.drawable.bg_button_login);
                        lnInfoLogin.setVisibility(View.VISIBLE);
                        lnInfoUser.setVisibility(View.GONE);
                        accountStorage.clear();
                        // The WebView cookies and the SDK's cached token are also dropped, so the
                        // next Facebook login starts fresh.
                        CookieManager.getInstance().removeAllCookie();
                        AccessToken.setCurrentAccessToken(null);
                    }
                });
    }

    /**
     * Same replay for a stored Google ID token. A token that Firebase no longer accepts ends in
     * the failure branch, which clears the store.
     */
    private void restoreGoogleSession(final String token) {
        AuthCredential credential = GoogleAuthProvider.getCredential(token, null);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                    }
                })
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        loggedIn = true;
                        ivLogin.setImageResource(R.drawable.avatar);
                        tvLogin.setText(R.string.logout_title);
                        tvLogin.setBackgroundResource(R.drawable.bg_button_logout);

                        lnInfoLogin.setVisibility(View.GONE);
                        lnInfoUser.setVisibility(View.VISIBLE);
                        tvUser.setText(authResult.getUser().getDisplayName());
                        if (authResult.getUser().getPhotoUrl() != null) {
                            Picasso.get()
                                    .load(authResult.getUser().getPhotoUrl())
                                    .placeholder(R.drawable.bg_item_enable)
                                    .error(R.drawable.bg_item_enable)
                                    .fit()
                                    .centerCrop()
                                    .transform(new CircleTransform())
                                    .into(ivLogin);
                        } else {
                            ivLogin.setImageResource(R.drawable.avatar);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getActivity(), "Phiên làm việc hết hạn. Vui lòng đăng nhập lại", Toast.LENGTH_LONG).show();
                        ivLogin.setImageResource(R.drawable.thumb_account);
                        tvLogin.setText(R.string.login_title);
                        tvLogin.setBackgroundResource(R.drawable.bg_button_login);
                        lnInfoLogin.setVisibility(View.VISIBLE);
                        lnInfoUser.setVisibility(View.GONE);
                        // Only the store is cleared here; no SDK state is reset on this path.
                        accountStorage.clear();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook callback manager first. It acts only on results
        // belonging to Facebook login requests, so the Google result below is still processed.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // 2468 is the request code used when launching the Google sign-in intent
        if (requestCode == 2468) {
            // Here isSuccess is false when the user backs out of the Google picker or the sign-in
            // fails. Both cases restore the form and show the same toast.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                if (account != null) {
                    signInWithGoogleAccount(account);
                } else {
                    // A successful result that carries no account is treated like a failure.
                    lnLogin.setVisibility(View.VISIBLE);
                    lnLoading.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Đăng nhập tài khoản google không thành công. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
                }
            } else {
                lnLogin.setVisibility(View.VISIBLE);
                lnLoading.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Đăng nhập tài khoản google không thành công. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs when the auto-managed Google client cannot connect. It undoes the loading state that a
     * Google sign-in tap set up, and shows a toast.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        lnLoading.setVisibility(View.GONE);
        lnLogin.setVisibility(View.VISIBLE);
        Toast.makeText(getActivity(), "Google Play Services đang gặp vấn đề. Vui lòng thử lại sau", Toast.LENGTH_SHORT).show();
    }
}
