/*
 * Builds the navigation drawer's module menu and user header from two POST requests to the host's
 * GraphQL endpoint, each carrying the session token. loadMenu starts both requests. The profile
 * reply fills the username, the avatar and several HomeActivity settings. The menu reply arrives
 * in onResponse, which merges the Main sections with the More list and hands them to populateMenu;
 * that method inflates one collapsible section per entry, with module buttons in rows of three.
 * Clicking a button highlights it through selectModule and reports a ModuleViewState to the host,
 * while authentication errors trigger a token refresh and a retry.
 */
package com.selsalia.crm;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selsalia.crm.model.ModuleViewState;
import com.selsalia.crm.network.AuthErrorHandler;
import com.selsalia.crm.network.ErrorType;
import com.selsalia.crm.network.GraphqlRequest;

import androidx.core.content.ContextCompat;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hosting context is kept both as the DrawerListener and as the HomeActivity. populateMenu,
 * showError and showUserInfo read getView() and the view fields cached in onActivityCreated, so
 * they depend on the fragment's view having been created.
 */
public class DrawerFragment extends Fragment implements GraphqlRequest.ResponseListener {
  private DrawerListener listener;
  /**
   * The module button currently highlighted, or null before the first selection. clearSelection
   * restores its default colors before selectModule replaces it.
   */
  private View selectedModuleView;
  private HomeActivity activity;
  private ProgressBar progressBar;
  private ImageView profileImage;
  private TextView usernameView;

  /**
   * Requests the current user's details with the stored token, and a reply goes to showUserInfo.
   * An authentication error opens the AuthErrorHandler, whose refreshed token is stored on the
   * host before this method runs again. Any other error type is dropped here without feedback.
   */
  private void loadProfile(){
    try {
      URL url = new URL(listener.getBaseUrl() + "/api/graphql/index.php?api=me");
      GraphqlRequest.RequestBuilder requestBuilder = new GraphqlRequest.RequestBuilder(
              url, new GraphqlRequest.ResponseListener() {
        @Override
        public void onResponse(JSONObject response) {
          Log.d("Me Response",response.toString());
          try {
            showUserInfo(response);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onError(String error, ErrorType type) {
          if(type == ErrorType.AUTHENTICATION_ERROR){
            AuthErrorHandler handler = AuthErrorHandler.create(getContext(),
                    new AuthErrorHandler.TokenRefreshCallback() {
                      @Override
                      public void onTokenRefreshed(String token) {
                        try {
                           listener.setToken(token);
                           loadProfile();
                           } catch (Exception e) {
                          e.printStackTrace();
                         }
                        }
                    });
            handler.show();
          }
        }
      }, getContext());

      requestBuilder.setMethod("POST");
      requestBuilder.addParam("token", listener.getToken());
      GraphqlRequest request = requestBuilder.build();
      request.execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Collapses a section in several steps. It marks the header tag false, greys the label and
   * arrow, and plays the close rotation. It then animates the module holder's layout height from
   * its measured height down to 0 over 300 ms.
   */
  private void collapseSection(View arrowButton, LinearLayout moduleHolder) {
    try {
      arrowButton.setTag(false);
      TextView sectionText = arrowButton.findViewById(R.id.section_label);
      ImageView rightArrow = arrowButton.findViewById(R.id.right_arrow);
      sectionText.setTextColor(getResources().getColor(R.color.drawer_menu_text_color));
      rightArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.drawer_menu_color),
              PorterDuff.Mode.SRC_IN);

      Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.close_arrow_rotation);
      // setFillAfter keeps the arrow in its rotated end position instead of snapping back when the
      // animation ends.
      animation.setFillAfter(true);
      arrowButton.findViewById(R.id.right_arrow).startAnimation(animation);

      // remember the expanded height so the section can be reopened to it
      moduleHolder.setTag(moduleHolder.getMeasuredHeight());

      // After this the holder keeps an explicit height of 0 in its layout params. For example, a
      // holder measured at 480 px animates 480 to 0 here, and 0 to 480 when expandSection reads
      // the saved tag.
      ValueAnimator animator = ValueAnimator.ofInt(moduleHolder.getMeasuredHeight(), 0);
      animator.addUpdateListener(valueAnimator -> {
        int val = (Integer) valueAnimator.getAnimatedValue();

        ViewGroup.LayoutParams layoutParams = moduleHolder.getLayoutParams();
        layoutParams.height = val;
        moduleHolder.setLayoutParams(layoutParams);
      });
      animator.setDuration(300);
      animator.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Restores the default look of selectedModuleView, and does nothing when no module is selected.
   * An ImageButton is tinted gray. A module button gets a transparent 2 px stroke on its
   * background and default label and icon colors. On API 23 (M) and later, the getColor overload
   * taking a theme is called with null; older releases use the single-argument form.
   */
  private void clearSelection() {
    try {
      if (selectedModuleView != null) {
        if (selectedModuleView instanceof ImageButton) {
          ImageButton imageButton = (ImageButton) selectedModuleView;
          imageButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray),
                  PorterDuff.Mode.SRC_IN);
        } else {
          View moduleLayout = selectedModuleView.findViewById(R.id.module_layout);
          GradientDrawable shape = (GradientDrawable) moduleLayout.getBackground();

          if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shape.setStroke(2, getResources().getColor(android.R.color.transparent, null));
            TextView moduleLabel = selectedModuleView.findViewById(R.id.module_label);
            moduleLabel.setTextColor(getResources().getColor(R.color.default_text_color, null));

            ImageView imageView = selectedModuleView.findViewById(R.id.module_image);
            imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.drawer_menu_color),
                    PorterDuff.Mode.SRC_IN);
          } else {
            shape.setStroke(2, getResources().getColor(android.R.color.transparent));
            TextView moduleLabel = selectedModuleView.findViewById(R.id.module_label);
            moduleLabel.setTextColor(getResources().getColor(R.color.default_text_color));

            ImageView imageView = selectedModuleView.findViewById(R.id.module_image);
            imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.drawer_menu_color),
                    PorterDuff.Mode.SRC_IN);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Expects a list of sections, each with a section label and a module_info array of objects
   * holding name and label. It hides the error view and progress bar first, then appends each
   * inflated section to section_holder.
   */
  private void populateMenu(JSONArray menuData) {
    try {
      View rootView = getView();
      View errorView = rootView.findViewById(R.id.errorView);
      errorView.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);

      for (int i = 0; i < menuData.length(); i++) {
        JSONObject menuSection = menuData.getJSONObject(i);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout sectionLayout = (LinearLayout) inflater.inflate(R.layout.fragment_drawer_module_section,
                null);

        LinearLayout moduleHolder = sectionLayout.findViewById(R.id.section_modules_holder);
        TextView sectionLabel = sectionLayout.findViewById(R.id.section_label);
        View arrowButton = sectionLayout.findViewById(R.id.section);
        // The header's tag records whether the section is open. A value of true collapses the
        // section, while false or the initial null expands it.
        arrowButton.setOnClickListener((view) -> {
          Boolean val = (Boolean) view.getTag();

          if (val != null && val) {
            collapseSection(view, moduleHolder);
          } else {
            expandSection(view, moduleHolder);
          }
        });

        sectionLabel.setText(menuSection.getString("section"));

        JSONArray moduleDescriptions = menuSection.getJSONArray("module_info");
        LinearLayout currentRowLayout = new LinearLayout(getContext());
        currentRowLayout.setOrientation(LinearLayout.HORIZONTAL);

        // modules are laid out in rows of three
        int currentRowItemCount = 0;
        for (int j = 0; j < moduleDescriptions.length(); j++) {
          JSONObject moduleDescription = moduleDescriptions.getJSONObject(j);

          LinearLayout moduleButton = (LinearLayout) getActivity().getLayoutInflater()
                  .inflate(R.layout.fragment_drawer_module_button, null);

          // Giving each button a transparent stroke up front lets selectModule and clearSelection
          // recolor just the stroke while keeping its width.
          ConstraintLayout layout = moduleButton.findViewById(R.id.module_layout);
          GradientDrawable shape = (GradientDrawable) layout.getBackground();
          shape.setStroke(2, Color.TRANSPARENT);
          layout.setBackground(shape);
          TextView moduleLabel = moduleButton.findViewById(R.id.module_label);

          ModuleViewState state = new ModuleViewState(moduleDescription.getString("name"),
                  moduleDescription.getString("label"));

          // Highlights the button first, then notifies the host with the module's name and label.
          moduleButton.setOnClickListener((v) -> {
            selectModule(v);
            listener.onModuleSelected(state);
          });

          moduleLabel.setText(moduleDescription.getString("label"));
          ImageView imageView = moduleButton.findViewById(R.id.module_image);
          Context context = imageView.getContext();
          // Icons are looked up as drawables named after the lowercased module name. For a name
          // with no matching drawable, getIdentifier returns 0 and getDrawable throws, so the
          // generic custommodules icon is used instead.
          int id = context.getResources().getIdentifier(
                  moduleDescription.getString("name").toLowerCase(),
                  "drawable",
                  context.getPackageName());
          try {
            imageView.setImageDrawable(getResources().getDrawable(id, null));
          } catch (Exception e) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.custommodules, null));
          }

          // Trace for 7 modules: counts 0, 1 and 2 fill the first row. At count 3 that row is
          // added, a new one is started and the count is reset, giving rows of 3, 3 and 1. The
          // last, possibly partial row is added after the loop, so an empty module_info still adds
          // one empty row.
          if (currentRowItemCount < 3) {
            currentRowLayout.addView(moduleButton);

          } else {
            moduleHolder.addView(currentRowLayout);
            currentRowLayout = new LinearLayout(getContext());
            currentRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            currentRowLayout.addView(moduleButton);
            currentRowItemCount = 0;
          }

          currentRowItemCount++;
        }

        moduleHolder.addView(currentRowLayout);

        LinearLayout sectionHolder = getView().findViewById(R.id.section_holder);
        sectionHolder.addView(sectionLayout);

        // Only the first section opens on load. Its holder has no saved height yet, so
        // expandSection just shows it without animating. The other sections stay hidden until
        // their header is tapped.
        if (i == 0) {
          expandSection(arrowButton, moduleHolder);
        } else {
          moduleHolder.setVisibility(View.GONE);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies profile fields from the reply into the header views and into HomeActivity's currency,
   * time zone, date format and version settings. Each getString throws if its key is missing,
   * which jumps to the catch, so every field after that key stays unset.
   */
  private void showUserInfo(JSONObject response) {
    try {
      usernameView.setText(response.getString("userName"));
      activity.userCurrency = response.getString("user_currency");
      activity.userCurrencyId = response.getString("user_currency_id");
      activity.userTimeZone = response.getString("user_timezone");
      activity.dateFormat = response.getString("date_format");
      activity.versionType = response.getString("version_type");

      String imageUrl = response.getString("user_profile_url");
      // With org.json, a JSON null read through getString comes back as the text "null", so that
      // string is treated like an empty URL and the default avatar is shown. Otherwise Glide loads
      // the image cropped to a circle.
      if(imageUrl!= null && !imageUrl.isEmpty() && !imageUrl.equals("null")){
        Glide.with(getContext()).load(imageUrl).apply(RequestOptions.circleCropTransform()).into(profileImage);
      } else {
        profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_default, null));
      }
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Opens a section: it makes the holder visible, marks the header tag true, plays the opening
   * arrow rotation and colors the label and arrow with the primary color. The height animation
   * from 0 to the saved height only runs once collapseSection has stored one. Before that, the
   * holder keeps whatever height its layout params already give it.
   */
  private void expandSection(View arrowButton, LinearLayout moduleHolder) {
    try {
      moduleHolder.setVisibility(View.VISIBLE);
      arrowButton.setTag(true);

      Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.open_arrow_rotation);
      arrowButton.findViewById(R.id.right_arrow).startAnimation(animation);

      Integer h = (Integer) moduleHolder.getTag();

      TextView sectionText = arrowButton.findViewById(R.id.section_label);
      ImageView rightArrow = arrowButton.findViewById(R.id.right_arrow);
      sectionText.setTextColor(getResources().getColor(R.color.colorPrimary));
      rightArrow.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary),
              PorterDuff.Mode.SRC_IN);

      if (h != null) {
        ValueAnimator animator = ValueAnimator.ofInt(0, h);
        animator.addUpdateListener(valueAnimator -> {
          int val = (Integer) valueAnimator.getAnimatedValue();

          ViewGroup.LayoutParams layoutParams = moduleHolder.getLayoutParams();
          layoutParams.height = val;
          moduleHolder.setLayoutParams(layoutParams);
        });
        animator.setDuration(300);
        animator.start();
      }
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Shows the error view and hides the progress bar, and is skipped when the fragment has no view.
   * Tapping Try Again blanks its label, shows the progress bar and requests both the menu and the
   * profile again.
   */
  private void showError() {

    try {
      View rootView = getView();
      if (rootView != null) {
        View errorView = rootView.findViewById(R.id.errorView);
        errorView.setVisibility(View.VISIBLE);
        Button tryAgain = rootView.findViewById(R.id.tryAgain);
        tryAgain.setText("Try Again");
        progressBar.setVisibility(View.GONE);
        tryAgain.setOnClickListener((view) -> {
          tryAgain.setText("");
          progressBar.setVisibility(View.VISIBLE);
          loadMenu();
          loadProfile();
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts the profile request, then posts the get_menu query. The reply arrives in this
   * fragment's own onResponse or onError.
   */
  public void loadMenu() {
    try {
      loadProfile();
      URL url = new URL(
                listener.getBaseUrl() + "/api/graphql/index.php?api=graphql" +
                        "&query={ get_menu { More { name label } Main { section module_info { name " +
                        "label } } } }&action=menu");

      GraphqlRequest.RequestBuilder requestBuilder = new GraphqlRequest.RequestBuilder(
            url, this, getContext());

      requestBuilder.setMethod("POST");
      requestBuilder.addParam("token", listener.getToken());
      GraphqlRequest request = requestBuilder.build();
      request.execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Highlights a module view in the accent color, mirroring the two cases in clearSelection. It
   * clears the previous highlight first, so only one module shows the accent colors at a time.
   */
  public void selectModule(View moduleView) {
    try {
      clearSelection();

      if (moduleView instanceof ImageButton) {
        ImageButton imageButton = (ImageButton) moduleView;
        imageButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);
      } else {
        View moduleLayout = moduleView.findViewById(R.id.module_layout);
        GradientDrawable shape = (GradientDrawable) moduleLayout.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          shape.setStroke(2, getResources().getColor(R.color.colorAccent, null));
          TextView moduleLabel = moduleView.findViewById(R.id.module_label);
          moduleLabel.setTextColor(getResources().getColor(R.color.colorAccent, null));

          ImageView imageView = moduleView.findViewById(R.id.module_image);
          imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent),
                  PorterDuff.Mode.SRC_IN);
        } else {
          shape.setStroke(2, getResources().getColor(R.color.colorAccent));
          TextView moduleLabel = moduleView.findViewById(R.id.module_label);
          moduleLabel.setTextColor(getResources().getColor(R.color.colorAccent));

          ImageView imageView = moduleView.findViewById(R.id.module_image);
          imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent),
                  PorterDuff.Mode.SRC_IN);
        }
      }
      selectedModuleView = moduleView;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Caches the progress bar, avatar and username views once the view hierarchy exists.
   * populateMenu, showError and showUserInfo rely on these fields.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    try {
      progressBar = getView().findViewById(R.id.progressBar);
      profileImage = getView().findViewById(R.id.user_profile);
      usernameView = getView().findViewById(R.id.username);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Reshapes the get_menu reply into the section format populateMenu expects. Every Main section
   * is copied in order. If More is non-empty, it is wrapped as one extra section labeled MORE,
   * with the More array as its module_info. For example, 2 Main sections plus 4 More modules give
   * 3 sections with MORE last, while an empty More adds nothing.
   */
  @Override
  public void onResponse(JSONObject response) {
    try {
      JSONArray sections = new JSONArray();
      Log.d("drawer", response.toString());
      JSONObject menuData = response.getJSONObject("data").getJSONObject("get_menu");
      JSONArray menuSections = menuData.getJSONArray("Main");
      JSONArray moreSection = menuData.getJSONArray("More");

      for (int i = 0; i < menuSections.length(); i++) {
        sections.put(menuSections.getJSONObject(i));
      }

      if (moreSection.length() > 0) {
        JSONObject moreObject = new JSONObject();
        moreObject.put("section", "MORE");
        moreObject.put("module_info", moreSection);
        sections.put(moreObject);
      }

      populateMenu(sections);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * For the menu request, an authentication error opens the token refresh dialog and then reloads
   * the menu with the new token, which also reloads the profile. Any other error shows the Try
   * Again view.
   */
  @Override
  public void onError(String error, ErrorType type) {
    try {
      if(type == ErrorType.AUTHENTICATION_ERROR){
        AuthErrorHandler handler = AuthErrorHandler.create(getContext(),
                new AuthErrorHandler.TokenRefreshCallback() {
                  @Override
                  public void onTokenRefreshed(String token) {
                    try {
                      listener.setToken(token);
                      loadMenu();
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                });
        handler.show();
      } else {
        showError();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Casts the host to DrawerListener and to HomeActivity, then registers this fragment with it so
   * the host can call loadMenu and selectModule.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      if (context instanceof DrawerListener) {
        listener = (DrawerListener) context;
        activity = (HomeActivity) context;
        listener.registerDrawer(this);
      } else {
        throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
      }
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_drawer, container, false);
  }

  /**
   * Must be implemented by the activity that hosts this fragment.
   */
  public interface DrawerListener extends SessionAccess {
    /**
     * Called from onAttach with this fragment as soon as it is attached.
     */
    void registerDrawer(DrawerFragment fragment);

    /**
     * Receives the name and label of the module tapped in the drawer, after its button has been
     * highlighted.
     */
    void onModuleSelected(ModuleViewState state);
  }
}
