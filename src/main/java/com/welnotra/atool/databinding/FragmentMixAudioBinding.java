/*
 * Binds the fragment_mix_audio layout to typed fields so callers reach its three buttons, button
 * row, progress row, list and progress text without doing their own lookups. Callers either use
 * inflate, which creates the view tree and then delegates to bind, or call bind on an existing
 * tree. bind checks every required child before the constructor runs, so a constructed binding
 * never holds a null view. A missing child raises a NullPointerException naming the first absent
 * ID.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnotra.atool.R;

public final class FragmentMixAudioBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomButtons;

  @NonNull
  public final Button btnAdd;

  @NonNull
  public final Button btnConcat;

  @NonNull
  public final Button btnMix;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tvProgress;

  /**
   * Only reached from bind after all seven lookups succeed, which is what backs the non-null
   * annotations on every field.
   */
  private FragmentMixAudioBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomButtons, @NonNull Button btnAdd, @NonNull Button btnConcat,
      @NonNull Button btnMix, @NonNull LinearLayout progressLayout,
      @NonNull RecyclerView recyclerView, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.bottomButtons = bottomButtons;
    this.btnAdd = btnAdd;
    this.btnConcat = btnConcat;
    this.btnMix = btnMix;
    this.progressLayout = progressLayout;
    this.recyclerView = recyclerView;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMixAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMixAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attachToParent is true, so the parent's layout params
    // are still generated for the root, and then adds the view by hand; a true flag therefore
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_mix_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMixAudioBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID before its lookup, so breaking out of this labeled block leaves id
    // pointing at the first view, in this fixed order, that was not found.
    missingId: {
      id = R.id.bottomButtons;
      LinearLayout bottomButtons = ViewBindings.findChildViewById(rootView, id);
      if (bottomButtons == null) {
        break missingId;
      }

      id = R.id.btnAdd;
      Button btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnConcat;
      Button btnConcat = ViewBindings.findChildViewById(rootView, id);
      if (btnConcat == null) {
        break missingId;
      }

      id = R.id.btnMix;
      Button btnMix = ViewBindings.findChildViewById(rootView, id);
      if (btnMix == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // The cast assumes the root of the bound tree is a ConstraintLayout; any other root type
      // throws ClassCastException here.
      return new FragmentMixAudioBinding((ConstraintLayout) rootView, bottomButtons, btnAdd,
          btnConcat, btnMix, progressLayout, recyclerView, tvProgress);
    }
    // Turns the numeric ID into its resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
