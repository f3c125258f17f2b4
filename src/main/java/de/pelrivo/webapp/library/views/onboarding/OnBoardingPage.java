/*
 * Renders one onboarding screen as a fragment: a background image view plus thirty button slots,
 * three columns by ten heights. A page is normally made through Builder, which requires a
 * background and collects OnBoardingButton entries; build() hands both to the Builder constructor.
 * When the view is inflated, onCreateView paints the background through setBackgroundImage. Then,
 * if there are buttons, initButtons reveals the matching slots and fills each one through
 * setButtonImage. The binding is live only between onCreateView and onDestroyView; initButtons and
 * the resource branch of setBackgroundImage read it.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.pelrivo.webapp.library.databinding.FragmentOnboardingPageBinding;
import de.pelrivo.webapp.library.utils.TextDrawable;
import de.pelrivo.webapp.library.utils.TextDrawableAdvanced;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class OnBoardingPage extends Fragment {

    /**
     * Holds the simple class name, "OnBoardingPage", for callers that need a tag.
     */
    public static final String TAG = OnBoardingPage.class.getSimpleName();
    /**
     * Null when the framework created the fragment through the no-argument constructor, in which
     * case onCreateView skips initButtons. Otherwise it is the very list the Builder owns, so
     * buttons added to the builder after build() but before view creation also appear.
     */
    public ArrayList<OnBoardingButton> buttons;
    /**
     * Null only after the no-argument constructor, since build() refuses a null background.
     * onCreateView then leaves the background view as inflated.
     */
    public OnBoardingBackgroundImage backgroundImage;
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null before the first view exists
     * and after each view teardown; initButtons dereferences it without a check.
     */
    public FragmentOnboardingPageBinding binding;

    /**
     * Both buttons and backgroundImage stay null here, so a page created this way shows only the
     * inflated layout.
     */
    public OnBoardingPage() {
        // Required empty public constructor
    }

    /**
     * Maps each button to exactly one of thirty slot views, by vertical then horizontal position.
     * It makes that view visible, loads its image and attaches its listener. It needs both buttons
     * and binding to be non-null, which holds when it is called from onCreateView after inflation.
     * Slots with no matching button keep the visibility the layout gives them.
     */
    public void initButtons() {
        // Buttons are applied in list order. When two share a position, the later one replaces the
        // image, and its listener replaces the earlier one only if it is non-null; otherwise the
        // earlier listener stays on that view.
        for (OnBoardingButton onBoardingButton : buttons) {
            // A button without an image is skipped entirely: its slot is not revealed and its
            // listener is never attached.
            if (onBoardingButton.buttonImage != null) {
                // Switching on a null enum throws NullPointerException, so every button with an
                // image needs both positions set.
                switch (onBoardingButton.verticalPosition) {
                    // Slot names join a column digit (1 left, 2 center, 3 right) with the
                    // two-digit height. For example, PERCENT_05 with CENTER selects
                    // onboardingButton205, and PERCENT_30 with RIGHT selects onboardingButton330.
                    case PERCENT_05:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                // Every branch takes the same three steps: reveal the view, fill
                                // it via setButtonImage, then attach the listener if one is given.
                                binding.onboardingButton105.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton105, onBoardingButton.buttonImage);
                                // A null listener leaves whatever listener the view already has
                                // rather than clearing it.
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton105.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton205.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton205, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton205.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton305.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton305, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton305.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        // This outer break stops fall-through. Without it, a PERCENT_05 button
                        // would also fill the matching PERCENT_10 slot.
                        break;
                    case PERCENT_10:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton110.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton110, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton110.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton210.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton210, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton210.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton310.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton310, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton310.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        break;
                    // For example, PERCENT_20 with LEFT selects onboardingButton120.
                    case PERCENT_20:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton120.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton120, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton120.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton220.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton220, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton220.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton320.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton320, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton320.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_30:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton130.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton130, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton130.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton230.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton230, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton230.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton330.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton330, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton330.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_40:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton140.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton140, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton140.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton240.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton240, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton240.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton340.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton340, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton340.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_50:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton150.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton150, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton150.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton250.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton250, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton250.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton350.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton350, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton350.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        break;
                    // For example, PERCENT_60 with RIGHT selects onboardingButton360.
                    case PERCENT_60:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton160.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton160, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton160.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton260.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton260, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton260.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton360.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton360, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton360.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_70:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton170.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton170, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton170.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton270.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton270, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton270.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton370.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton370, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton370.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_80:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton180.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton180, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton180.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton280.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton280, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton280.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton380.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton380, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton380.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        break;
                    // PERCENT_90 is the last of the ten heights, so each pair of non-null
                    // positions reaches exactly one slot.
                    case PERCENT_90:
                        switch (onBoardingButton.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton190.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton190, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton190.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton290.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton290, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton290.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton390.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton390, onBoardingButton.buttonImage);
                                if (onBoardingButton.onClickListener != null) {
                                    binding.onboardingButton390.setOnClickListener(onBoardingButton.onClickListener);
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Inflates without attaching, because the fragment framework attaches the returned root to the
     * container itself. The background is applied before the buttons.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentOnboardingPageBinding.inflate(inflater, container, false);

        // setBackgroundImage also checks for null, so this guard only saves the call.
        if (backgroundImage != null) {
            setBackgroundImage(binding.onboardingBackgroundImage, backgroundImage);
        }

        // Both a null list and an empty list skip initButtons; the null check matters because
        // initButtons iterates the list directly.
        if (buttons!= null && buttons.size() > 0){
            this.initButtons();
        }

        // This root stays the view that binding refers to until onDestroyView.
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the destroyed view hierarchy be released while the fragment
        // object lives on. A later onCreateView inflates a new binding and fills it again.
        binding = null;
    }

    /**
     * Adds nothing beyond the superclass; all setup happens in onCreateView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Copies the builder's references, not its contents, so buttons is the same ArrayList the
     * Builder holds.
     */
    public OnBoardingPage(Builder builder) {
        buttons = builder.buttons;
        backgroundImage = builder.backgroundImage;
    }

    /**
     * Fills the background from the first set source, in the order URL, bitmap, drawable, colour,
     * resource id; with none set, the view is untouched. For example, a spec with both imageURL
     * and imageBitMap set loads the URL and ignores the bitmap.
     */
    public void setBackgroundImage(ImageView backgroundImage, OnBoardingBackgroundImage onBoardingBackgroundImage) {
        if (onBoardingBackgroundImage != null) {
            if (onBoardingBackgroundImage.getImageURL() != null) {
                // Load Image from URL
                RequestCreator requestCreator = Picasso.get().load(onBoardingBackgroundImage.getImageURL());
                // An id of 0 means not set, since int fields default to 0, so only positive ids
                // reach Picasso. For example, placeholderImage 0 loads with no placeholder.
                if (onBoardingBackgroundImage.getPlaceholderImage() > 0) {
                    requestCreator.placeholder(onBoardingBackgroundImage.getPlaceholderImage());
                }
                if (onBoardingBackgroundImage.getErrorImage() > 0) {
                    requestCreator.error(onBoardingBackgroundImage.getErrorImage());
                }
                // Picasso loads asynchronously and sets the image on the view when it is ready.
                // Any placeholder shows meanwhile, and any error image shows on failure.
                requestCreator.into(backgroundImage);
            } else if (onBoardingBackgroundImage.getImageBitMap() != null) {
                // Bitmap and drawable sources are shown directly, with no placeholder or error
                // handling.
                backgroundImage.setImageBitmap(onBoardingBackgroundImage.getImageBitMap());
            } else if (onBoardingBackgroundImage.getImageDrawable() != null) {
                backgroundImage.setImageDrawable(onBoardingBackgroundImage.getImageDrawable());
            } else if (onBoardingBackgroundImage.getBackgroundColor() != null) {
                // The colour is packed into an ARGB int and set as the view's background, not its
                // image content.
                backgroundImage.setBackgroundColor(onBoardingBackgroundImage.getBackgroundColor().toArgb());
            } else if (onBoardingBackgroundImage.getImageResource() != 0 && binding!=null) {
                // Unlike the other branches, this writes to the binding's background view rather
                // than the passed ImageView, and sets it as a background resource. The binding
                // check avoids a NullPointerException when no view exists.
                binding.onboardingBackgroundImage.setBackgroundResource(onBoardingBackgroundImage.getImageResource());
            }
        }
    }

    /**
     * Fills a button slot from the first set source, in the order URL, bitmap, drawable, resource
     * id, plain text, OnBoardingText; nothing changes if none is set.
     */
    public void setButtonImage(ImageView imageView, OnBoardingButtonImage onBoardingButtonImage) {
        if (onBoardingButtonImage != null) {
            if (onBoardingButtonImage.getImageURL() != null) {
                // Load Image from URL
                RequestCreator requestCreator = Picasso.get().load(onBoardingButtonImage.getImageURL());
                // As for the background, placeholder and error ids are used only when positive.
                if (onBoardingButtonImage.getPlaceholderImage() > 0) {
                    requestCreator.placeholder(onBoardingButtonImage.getPlaceholderImage());
                }
                if (onBoardingButtonImage.getErrorImage() > 0) {
                    requestCreator.error(onBoardingButtonImage.getErrorImage());
                }
                // The load completes later. The slot is already visible, because initButtons
                // reveals it before calling here.
                requestCreator.into(imageView);
            } else if (onBoardingButtonImage.getImageBitMap() != null) {
                imageView.setImageBitmap(onBoardingButtonImage.getImageBitMap());
            } else if (onBoardingButtonImage.getImageDrawable() != null) {
                imageView.setImageDrawable(onBoardingButtonImage.getImageDrawable());
            } else if (onBoardingButtonImage.getImageResource() != 0) {
                // Here, unlike the background, a resource id becomes the image content.
                imageView.setImageResource(onBoardingButtonImage.getImageResource());
            } else if (StringUtils.isNotEmpty(onBoardingButtonImage.getText())) {
                // StringUtils.isNotEmpty is false for both null and "", so an empty string falls
                // through to the OnBoardingText branch.
                imageView.setImageDrawable(new TextDrawable(getResources(), onBoardingButtonImage.getText()));
            } else if (onBoardingButtonImage.getOnBoardingText() != null && getContext() != null) {
                // This branch needs a Context, so it is skipped when the fragment has none, and
                // the slot is then left without an image.
                TextDrawableAdvanced textDrawable = new TextDrawableAdvanced(getContext());
                // All four text settings are copied as they stand. An OnBoardingText with only its
                // text set passes size 0, colour 0 and a null typeface.
                textDrawable.setText(onBoardingButtonImage.getOnBoardingText().getText());
                textDrawable.setTextSize(onBoardingButtonImage.getOnBoardingText().getTextSize());
                textDrawable.setTextColor(onBoardingButtonImage.getOnBoardingText().getColor());
                textDrawable.setTypeface(onBoardingButtonImage.getOnBoardingText().getTypeFace());
                imageView.setImageDrawable(textDrawable);
            }
        }
    }

    /**
     * Collects a page's background and buttons before the page exists; build() enforces that a
     * background was given.
     */
    public static class Builder {
        /**
         * Starts empty, so a built page always has a non-null list, and the page keeps this same
         * object.
         */
        public ArrayList<OnBoardingButton> buttons = new ArrayList<>();
        public OnBoardingBackgroundImage backgroundImage;

        /**
         * A null background is accepted here but rejected later by build().
         */
        public Builder(OnBoardingBackgroundImage backgroundImage) {
            this.backgroundImage = backgroundImage;
        }

        /**
         * Returns this so calls can chain. Insertion order is kept, and it decides which button
         * wins when two share a slot.
         */
        public Builder addButton(OnBoardingButton button) {
            buttons.add(button);
            return this;
        }

        /**
         * Throws IllegalStateException when the background is null. Otherwise each call creates a
         * new page that shares this builder's button list.
         */
        public OnBoardingPage build() {
            if (backgroundImage == null) {
                throw new IllegalStateException("No Image set as Background");
            }else{
                return new OnBoardingPage(this);
            }

        }
    }


}
