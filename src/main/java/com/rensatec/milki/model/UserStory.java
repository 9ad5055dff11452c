/*
 * Holds one creator and that creator's list of stories, and lets the pair travel between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must keep the same field
 * order, creator first and then the story list, or reading back mixes the fields up.
 */
package com.rensatec.milki.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

public class UserStory implements Parcelable {
    private List<Story> storyList;
    private User creator;

    public UserStory() {
    }

    public UserStory(User creator, List<Story> storyList) {
        this.creator = creator;
        this.storyList = storyList;
    }

    /**
     * Reads fields in the order writeToParcel writes them; a story list written as null comes back
     * as null.
     */
    protected UserStory(Parcel in) {
        creator = in.readParcelable(User.class.getClassLoader());
        storyList = in.createTypedArrayList(Story.CREATOR);
    }

    public List<Story> getStoryList() {
        return storyList;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public void setStoryList(List<Story> storyList) {
        this.storyList = storyList;
    }

    @Override
    public int describeContents() {
        // Zero, since no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(creator, flags);
        dest.writeTypedList(storyList);
    }

    public static final Creator<UserStory> CREATOR = new Creator<UserStory>() {
        @Override
        public UserStory createFromParcel(Parcel in) {
            return new UserStory(in);
        }

        @Override
        public UserStory[] newArray(int size) {
            return new UserStory[size];
        }
    };
}
