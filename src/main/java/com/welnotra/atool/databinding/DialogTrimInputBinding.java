/*
 * Binds the dialog_trim_input layout, a LinearLayout root holding two TextInputEditText fields and
 * two TextInputLayout wrappers, one each for a start and an end value. inflate creates the tree
 * and passes it to bind, which requires all four ids before building the binding. The first id
 * that cannot be found is reported through a NullPointerException with its resource name.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;

public final class DialogTrimInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etEnd;

  @NonNull
  public final TextInputEditText etStart;

  @NonNull
  public final TextInputLayout tilEnd;

  @NonNull
  public final TextInputLayout tilStart;

  /**
   * The parameter order is etEnd, etStart, tilEnd, tilStart; each pair shares a type, so swapping
   * end and start at a call site would compile but wire the fields wrongly.
   */
  private DialogTrimInputBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etEnd, @NonNull TextInputEditText etStart,
      @NonNull TextInputLayout tilEnd, @NonNull TextInputLayout tilStart) {
    this.rootView = rootView;
    this.etEnd = etEnd;
    this.etStart = etStart;
    this.tilEnd = tilEnd;
    this.tilStart = tilStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTrimInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTrimInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the flag is applied by hand on the next lines, and a true flag
    // with a null parent throws.
    View root = inflater.inflate(R.layout.dialog_trim_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTrimInputBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in the order etEnd, etStart, tilEnd, tilStart, and the first null ends the
    // block.
    missingId: {
      id = R.id.etEnd;
      TextInputEditText etEnd = ViewBindings.findChildViewById(rootView, id);
      if (etEnd == null) {
        break missingId;
      }

      id = R.id.etStart;
      TextInputEditText etStart = ViewBindings.findChildViewById(rootView, id);
      if (etStart == null) {
        break missingId;
      }

      id = R.id.tilEnd;
      TextInputLayout tilEnd = ViewBindings.findChildViewById(rootView, id);
      if (tilEnd == null) {
        break missingId;
      }

      id = R.id.tilStart;
      TextInputLayout tilStart = ViewBindings.findChildViewById(rootView, id);
      if (tilStart == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a different root type throws ClassCastException here.
      return new DialogTrimInputBinding((LinearLayout) rootView, etEnd, etStart, tilEnd, tilStart);
    }
    // Turns the failing numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
