/*
 * Binds the fragment_other layout, a ScrollView root holding four MaterialCardView children, and
 * exposes them together with the root. Both inflate overloads lead to bind, which finds each card
 * by id and stops with a NullPointerException on the first one missing. Unlike the cards, the
 * content field is not looked up at all: it is the root view itself.
 */
package com.welnotra.atool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.welnotra.atool.R;

/**
 * A view binding class for the layout file res/layout/fragment_other.xml.
 * This class provides a type-safe way to access the views in the layout.
 * It contains a reference to the root view and an public field for each view
 * that has an ID in the layout.
 */
public final class FragmentOtherBinding implements ViewBinding {
  /**
   * The object getRoot returns; content below refers to this same ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView cardCustom;

  @NonNull
  public final MaterialCardView cardNoise;

  @NonNull
  public final MaterialCardView cardTextToSpeech;

  @NonNull
  public final MaterialCardView cardWatermark;

  /**
   * Set from a cast of the root, not from a child lookup, so content == getRoot() for every
   * instance.
   */
  @NonNull
  public final ScrollView content;

  /**
   * The constructor takes the root twice, once as rootView and once as content, both coming from
   * the same cast in bind.
   */
  private FragmentOtherBinding(@NonNull ScrollView rootView, @NonNull MaterialCardView cardCustom,
      @NonNull MaterialCardView cardNoise, @NonNull MaterialCardView cardTextToSpeech,
      @NonNull MaterialCardView cardWatermark, @NonNull ScrollView content) {
    this.rootView = rootView;
    this.cardCustom = cardCustom;
    this.cardNoise = cardNoise;
    this.cardTextToSpeech = cardTextToSpeech;
    this.cardWatermark = cardWatermark;
    this.content = content;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOtherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOtherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always given to the inflater; parent only supplies layout params unless the flag
    // attaches by hand below.
    View root = inflater.inflate(R.layout.fragment_other, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOtherBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The cards are checked in the order cardCustom, cardNoise, cardTextToSpeech, cardWatermark;
    // only the first missing one is reported.
    missingId: {
      id = R.id.cardCustom;
      MaterialCardView cardCustom = ViewBindings.findChildViewById(rootView, id);
      if (cardCustom == null) {
        break missingId;
      }

      id = R.id.cardNoise;
      MaterialCardView cardNoise = ViewBindings.findChildViewById(rootView, id);
      if (cardNoise == null) {
        break missingId;
      }

      id = R.id.cardTextToSpeech;
      MaterialCardView cardTextToSpeech = ViewBindings.findChildViewById(rootView, id);
      if (cardTextToSpeech == null) {
        break missingId;
      }

      id = R.id.cardWatermark;
      MaterialCardView cardWatermark = ViewBindings.findChildViewById(rootView, id);
      if (cardWatermark == null) {
        break missingId;
      }

      // No lookup is needed because the root carries content's id, so this step cannot fail for a
      // missing view, only throw ClassCastException when the root is not a ScrollView.
      ScrollView content = (ScrollView) rootView;

      return new FragmentOtherBinding((ScrollView) rootView, cardCustom, cardNoise,
          cardTextToSpeech, cardWatermark, content);
    }
    // Reached only by a break from a card lookup, since content never breaks the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
