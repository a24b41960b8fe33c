/*
 * A small replacement for the TourGuide library, which is not served here. It has only the members
 * the app calls.
 */
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tips shown one after another. Tips without their own overlay or pointer get the defaults; with
 * ContinueMethod.Overlay a tap on the overlay moves to the next tip.
 */
public class Sequence {
    public enum ContinueMethod {
        Overlay
    }

    final List<TourGuide> mTourGuides;
    final Overlay mDefaultOverlay;
    final Pointer mDefaultPointer;
    final ContinueMethod mContinueMethod;
    private int mCurrent = -1;

    private Sequence(SequenceBuilder builder) {
        mTourGuides = builder.mTourGuides;
        mDefaultOverlay = builder.mDefaultOverlay;
        mDefaultPointer = builder.mDefaultPointer;
        mContinueMethod = builder.mContinueMethod;
    }

    /** The tip showing now, or null before the first and after the last. */
    TourGuide current() {
        if (mCurrent >= 0 && mCurrent < mTourGuides.size())
            return mTourGuides.get(mCurrent);
        return null;
    }

    TourGuide advance() {
        if (mCurrent < mTourGuides.size())
            mCurrent++;
        return current();
    }

    public static class SequenceBuilder {
        private final List<TourGuide> mTourGuides = new ArrayList<>();
        private Overlay mDefaultOverlay;
        private Pointer mDefaultPointer;
        private ContinueMethod mContinueMethod = ContinueMethod.Overlay;

        public SequenceBuilder add(TourGuide... tourGuides) {
            mTourGuides.addAll(Arrays.asList(tourGuides));
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            mDefaultOverlay = overlay;
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            mDefaultPointer = pointer;
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod continueMethod) {
            mContinueMethod = continueMethod;
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }
}
