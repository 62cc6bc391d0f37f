/*
 * Binds the fragment_edit layout, a FrameLayout root with two buttons labeled for encrypting and
 * decrypting, plus two text fields for a file path and a password. Callers inflate it or bind an
 * existing tree; both paths end in bind. bind checks that all four child ids resolve before
 * constructing, so fields are never null on a returned instance. A missing id makes bind throw a
 * NullPointerException naming it.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;

public final class FragmentEditBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnDecrypt;

  @NonNull
  public final MaterialButton btnEncrypt;

  @NonNull
  public final TextInputEditText etFilePath;

  @NonNull
  public final TextInputEditText etPassword;

  /**
   * btnDecrypt comes before btnEncrypt, and etFilePath before etPassword; same-typed pairs make a
   * swap at this call compile silently.
   */
  private FragmentEditBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnDecrypt,
      @NonNull MaterialButton btnEncrypt, @NonNull TextInputEditText etFilePath,
      @NonNull TextInputEditText etPassword) {
    this.rootView = rootView;
    this.btnDecrypt = btnDecrypt;
    this.btnEncrypt = btnEncrypt;
    this.etFilePath = etFilePath;
    this.etPassword = etPassword;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; parent, when present, only sets layout params for
    // the root.
    View root = inflater.inflate(R.layout.fragment_edit, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Children are looked up in the order btnDecrypt, btnEncrypt, etFilePath, etPassword, and the
    // first one that is missing ends the search.
    missingId: {
      id = R.id.btnDecrypt;
      MaterialButton btnDecrypt = ViewBindings.findChildViewById(rootView, id);
      if (btnDecrypt == null) {
        break missingId;
      }

      id = R.id.btnEncrypt;
      MaterialButton btnEncrypt = ViewBindings.findChildViewById(rootView, id);
      if (btnEncrypt == null) {
        break missingId;
      }

      id = R.id.etFilePath;
      TextInputEditText etFilePath = ViewBindings.findChildViewById(rootView, id);
      if (etFilePath == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a root of another type throws ClassCastException here.
      return new FragmentEditBinding((FrameLayout) rootView, btnDecrypt, btnEncrypt, etFilePath,
          etPassword);
    }
    // id names the lookup that returned null, because no later assignment ran.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
