/*
 * Shows the secondary features page by inflating a layout of four cards and wiring each click. One
 * card starts CustomActivity as a separate activity. The other three replace the activity's root
 * content container with a fresh feature fragment, using an open transition and an unnamed
 * back-stack entry so Back returns here.
 */
package com.welnotra.atool.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welnotra.atool.MinorFeature.NoiseFragment;
import com.welnotra.atool.MinorFeature.TextSpeech;
import com.welnotra.atool.R;
import com.welnotra.atool.model.WatermarkFragment;

public class OtherFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other, container, false);

        // 设置点击监听器
        setupClickListeners(view);

        return view;
    }

    private void setupClickListeners(View view) {
        // Each click creates a new target instance, so nothing is reused between repeated taps.
        view.findViewById(R.id.cardCustom).setOnClickListener(v -> {
            startCustomActivity();
        });

        view.findViewById(R.id.cardTextToSpeech).setOnClickListener(v -> {
            navigateToTextSpeechFragment();
        });
        view.findViewById(R.id.cardWatermark).setOnClickListener(v -> {
            navigateToWatermarkFragment();
        });
        view.findViewById(R.id.cardNoise).setOnClickListener(v -> {
            navigateToNoiseFragment();
        });
    }

    /**
     * Starting an activity means Back returns here through the activity stack rather than the
     * fragment back stack.
     */
    private void startCustomActivity() {
        Intent intent = new Intent(requireContext(), CustomActivity.class);
        startActivity(intent);
    }

    private void navigateToTextSpeechFragment() {
        // The three navigation methods differ only in the fragment class they create.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new TextSpeech())
                .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    private void navigateToWatermarkFragment() {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new WatermarkFragment())
                .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    private void navigateToNoiseFragment() {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new NoiseFragment())
                .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }
}
