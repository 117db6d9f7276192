/*
 * Gson data model for a JSON object with three arrays, "revenue", "screen" and "subscription",
 * each read into a list of the matching nested class. Gson maps each JSON key onto the field whose
 * @SerializedName carries it and builds nested objects such as Screen's image and user. Fields
 * whose keys are absent keep their defaults: null for objects and lists, 0 for numbers. The
 * classes hold no logic and no shared state; getters and setters only pass field references in and
 * out, so image URLs are reached through chains such as getImage().getImageSet().getUrls().
 */
package com.meldetro.edge.models;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The annotation has source retention, so it only quiets compiler and IDE inspections for this
 * class and its nested classes; it changes nothing in how Gson reads or writes the fields.
 */
@SuppressWarnings({"ALL", "MismatchedQueryAndUpdateOfCollection"})
public class ScreenData {
    // The @SerializedName strings are snake_case while the fields are camelCase. Renaming a field leaves its
    // @SerializedName string untouched.
    @SerializedName("revenue")
    private List<Revenue> revenueList;

    // Each element of the "screen" array becomes one Screen; an empty array gives an empty list,
    // while a missing or null key leaves this field null, so callers must check before iterating.
    @SerializedName("screen")
    private List<Screen> screenList;

    @SerializedName("subscription")
    private List<Subscription> subscriptionList;

    // Returns the stored list itself, not a copy, so adding or removing elements through it
    // changes this object's contents.
    public List<Revenue> getRevenueList() {
        return revenueList;
    }

    public List<Screen> getScreenList() {
        return screenList;
    }

    public List<Subscription> getSubscriptionList() {
        return subscriptionList;
    }

    // Keeps the caller's list reference as is; later changes to that list show through
    // getRevenueList().
    public void setRevenueList(List<Revenue> revenueList) {
        this.revenueList = revenueList;
    }

    public void setScreenList(List<Screen> screenList) {
        this.screenList = screenList;
    }

    public void setSubscriptionList(List<Subscription> subscriptionList) {
        this.subscriptionList = subscriptionList;
    }


    // One entry of the "screen" array. Most keys are snake_case, but createdAt, deletedAt and
    // updatedAt arrive in camelCase, and the annotations must keep that exact spelling or those
    // fields stay null. Date values are kept as the raw JSON strings with no parsing, so any
    // ordering or comparison of them is left to the caller.
    public static class Screen{
        /**
         * Prices are doubles, so a value such as 0.1 per second is stored as the nearest binary
         * fraction; summing many of them can drift slightly from the decimal total.
         */
        @SerializedName("buying_price_per_sec")
        private double buyingPricePerSec;

        @SerializedName("contact_number")
        private String contactNumber;

        @SerializedName("createdAt")
        private String createdAt;

        /**
         * Primitive int fields cannot tell an absent key from an explicit zero: if
         * creative_min_duration_sec is missing, this reads as 0 just as if the JSON held 0.
         */
        @SerializedName("creative_min_duration_sec")
        private int creativeMinDurationSec;

        @SerializedName("deletedAt")
        private String deletedAt;

        @SerializedName("end_date")
        private String endDate;

        /**
         * Nested object from the "image" key; it is null when the key is absent, so reaching the
         * URLs through getImage().getImageSet().getUrls() needs a null check at each step.
         */
        @SerializedName("image")
        private Image image;

        @SerializedName("image_id")
        private String imageId;

        @SerializedName("min_locking_period_days")
        private int minLockingPeriodDays;

        @SerializedName("no_of_screens")
        private int noOfScreens;

        @SerializedName("profile_image")
        private String profileImage;

        /**
         * Carries the "revenue_id" value, the same key Revenue uses for its own id; this class
         * does no lookup between them, so pairing a screen with its Revenue entry is up to the
         * caller.
         */
        @SerializedName("revenue_id")
        private String revenueId;

        @SerializedName("screen_audience_types")
        private String screenAudienceTypes;

        @SerializedName("screen_category")
        private String screenCategory;

        @SerializedName("screen_country")
        private String screenCountry;

        @SerializedName("screen_description")
        private String screenDescription;

        @SerializedName("screen_dimension")
        private String screenDimension;


        @SerializedName("screen_district")
        private String screenDistrict;

        @SerializedName("screen_footfall")
        private String screenFootfall;

        @SerializedName("screen_geo_coordinates")
        private String screenGeoCoordinates;

        @SerializedName("screen_google_map_link")
        private String screenGoogleMapLink;

        @SerializedName("screen_id")
        private String screenId;

        @SerializedName("screen_location")
        private String screenLocation;

        @SerializedName("screen_name")
        private String screenName;

        @SerializedName("screen_per_slot_duration")
        private int screenPerSlotDuration;

        @SerializedName("screen_price_per_second")
        private double screenPricePerSecond;

        @SerializedName("screen_restricted_slots")
        private int screenRestrictedSlots;

        @SerializedName("screen_state")
        private String screenState;

        @SerializedName("screen_subcategory")
        private String screenSubcategory;

        /**
         * Unlike screen_per_slot_duration and screen_total_slots, this is a String, so a JSON
         * number here is kept as its text form and no arithmetic is done on it.
         */
        @SerializedName("screen_total_duration")
        private String screenTotalDuration;

        @SerializedName("screen_total_slots")
        private int screenTotalSlots;

        /**
         * Declared int, so a JSON value Gson cannot read as an int, such as a non-numeric string,
         * makes the whole deserialization fail with an exception rather than leaving this field at
         * 0.
         */
        @SerializedName("screen_total_views")
        private int screenTotalViews;

        @SerializedName("screen_type")
        private String screenType;

        @SerializedName("screen_visibility_area")
        private String screenVisibilityArea;

        /**
         * Also an int, so a fractional JSON value such as 12.5 cannot be stored here and Gson
         * rejects it instead of rounding.
         */
        @SerializedName("selling_margin_in_percentage")
        private int sellingMarginInPercentage;

        @SerializedName("special_label")
        private String specialLabel;

        @SerializedName("start_date")
        private String startDate;

        @SerializedName("subscription_id")
        private String subscriptionId;

        @SerializedName("updatedAt")
        private String updatedAt;

        /**
         * Nested user object with its own profile_image, separate from this Screen's profileImage
         * field; Gson fills both independently and neither is copied into the other.
         */
        @SerializedName("user")
        private User user;

        @SerializedName("user_id")
        private String userId;

        public double getBuyingPricePerSec() {
            return buyingPricePerSec;
        }

        public String getContactNumber() {
            return contactNumber;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public int getCreativeMinDurationSec() {
            return creativeMinDurationSec;
        }

        public String getDeletedAt() {
            return deletedAt;
        }

        public String getEndDate() {
            return endDate;
        }

        /**
         * Returns the nested Image by reference, so changes made through it alter this Screen's
         * data.
         */
        public Image getImage() {
            return image;
        }

        public String getImageId() {
            return imageId;
        }

        public int getMinLockingPeriodDays() {
            return minLockingPeriodDays;
        }

        public int getNoOfScreens() {
            return noOfScreens;
        }

        public String getProfileImage() {
            return profileImage;
        }

        public String getRevenueId() {
            return revenueId;
        }

        public String getScreenAudienceTypes() {
            return screenAudienceTypes;
        }

        public String getScreenCategory() {
            return screenCategory;
        }

        public String getScreenCountry() {
            return screenCountry;
        }

        public String getScreenDescription() {
            return screenDescription;
        }

        public String getScreenDimension() {
            return screenDimension;
        }

        public String getScreenDistrict() {
            return screenDistrict;
        }

        public String getScreenFootfall() {
            return screenFootfall;
        }

        public String getScreenGeoCoordinates() {
            return screenGeoCoordinates;
        }

        public String getScreenGoogleMapLink() {
            return screenGoogleMapLink;
        }

        public String getScreenId() {
            return screenId;
        }

        public String getScreenLocation() {
            return screenLocation;
        }

        public String getScreenName() {
            return screenName;
        }

        public int getScreenPerSlotDuration() {
            return screenPerSlotDuration;
        }

        public double getScreenPricePerSecond() {
            return screenPricePerSecond;
        }

        public int getScreenRestrictedSlots() {
            return screenRestrictedSlots;
        }

        public String getScreenState() {
            return screenState;
        }

        public String getScreenSubcategory() {
            return screenSubcategory;
        }

        public String getScreenTotalDuration() {
            return screenTotalDuration;
        }

        public int getScreenTotalSlots() {
            return screenTotalSlots;
        }

        public int getScreenTotalViews() {
            return screenTotalViews;
        }

        public String getScreenType() {
            return screenType;
        }

        public String getScreenVisibilityArea() {
            return screenVisibilityArea;
        }

        public int getSellingMarginInPercentage() {
            return sellingMarginInPercentage;
        }

        public String getSpecialLabel() {
            return specialLabel;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public User getUser() {
            return user;
        }

        public String getUserId() {
            return userId;
        }

        /**
         * Setters only assign; none checks ranges or nulls, so a negative price or a null id is
         * stored as given.
         */
        public void setBuyingPricePerSec(double buyingPricePerSec) {
            this.buyingPricePerSec = buyingPricePerSec;
        }

        public void setContactNumber(String contactNumber) {
            this.contactNumber = contactNumber;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public void setCreativeMinDurationSec(int creativeMinDurationSec) {
            this.creativeMinDurationSec = creativeMinDurationSec;
        }

        public void setDeletedAt(String deletedAt) {
            this.deletedAt = deletedAt;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public void setImage(Image image) {
            this.image = image;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
        }

        public void setMinLockingPeriodDays(int minLockingPeriodDays) {
            this.minLockingPeriodDays = minLockingPeriodDays;
        }

        public void setNoOfScreens(int noOfScreens) {
            this.noOfScreens = noOfScreens;
        }

        public void setProfileImage(String profileImage) {
            this.profileImage = profileImage;
        }

        public void setRevenueId(String revenueId) {
            this.revenueId = revenueId;
        }

        public void setScreenAudienceTypes(String screenAudienceTypes) {
            this.screenAudienceTypes = screenAudienceTypes;
        }

        public void setScreenCategory(String screenCategory) {
            this.screenCategory = screenCategory;
        }

        public void setScreenCountry(String screenCountry) {
            this.screenCountry = screenCountry;
        }

        public void setScreenDescription(String screenDescription) {
            this.screenDescription = screenDescription;
        }

        public void setScreenDimension(String screenDimension) {
            this.screenDimension = screenDimension;
        }

        public void setScreenDistrict(String screenDistrict) {
            this.screenDistrict = screenDistrict;
        }

        public void setScreenFootfall(String screenFootfall) {
            this.screenFootfall = screenFootfall;
        }

        public void setScreenGeoCoordinates(String screenGeoCoordinates) {
            this.screenGeoCoordinates = screenGeoCoordinates;
        }

        public void setScreenGoogleMapLink(String screenGoogleMapLink) {
            this.screenGoogleMapLink = screenGoogleMapLink;
        }

        public void setScreenId(String screenId) {
            this.screenId = screenId;
        }

        public void setScreenLocation(String screenLocation) {
            this.screenLocation = screenLocation;
        }

        public void setScreenName(String screenName) {
            this.screenName = screenName;
        }

        public void setScreenPerSlotDuration(int screenPerSlotDuration) {
            this.screenPerSlotDuration = screenPerSlotDuration;
        }

        public void setScreenPricePerSecond(double screenPricePerSecond) {
            this.screenPricePerSecond = screenPricePerSecond;
        }

        public void setScreenRestrictedSlots(int screenRestrictedSlots) {
            this.screenRestrictedSlots = screenRestrictedSlots;
        }

        public void setScreenState(String screenState) {
            this.screenState = screenState;
        }

        public void setScreenSubcategory(String screenSubcategory) {
            this.screenSubcategory = screenSubcategory;
        }

        public void setScreenTotalDuration(String screenTotalDuration) {
            this.screenTotalDuration = screenTotalDuration;
        }

        public void setScreenTotalSlots(int screenTotalSlots) {
            this.screenTotalSlots = screenTotalSlots;
        }

        public void setScreenTotalViews(int screenTotalViews) {
            this.screenTotalViews = screenTotalViews;
        }

        public void setScreenType(String screenType) {
            this.screenType = screenType;
        }

        public void setScreenVisibilityArea(String screenVisibilityArea) {
            this.screenVisibilityArea = screenVisibilityArea;
        }

        public void setSellingMarginInPercentage(int sellingMarginInPercentage) {
            this.sellingMarginInPercentage = sellingMarginInPercentage;
        }

        public void setSpecialLabel(String specialLabel) {
            this.specialLabel = specialLabel;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setSubscriptionId(String subscriptionId) {
            this.subscriptionId = subscriptionId;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    // Gson fills these private fields by reflection even though the class declares no getters or
    // setters for them; a missing key leaves its field null.
    public static class Subscription {
        @SerializedName("createdAt")
        private String createdAt;

        @SerializedName("deletedAt")
        private String deletedAt;

        @SerializedName("subscription_acquisition_model")
        private String subscriptionAcquisitionModel;

        @SerializedName("subscription_id")
        private String subscriptionId;

        @SerializedName("subscription_package")
        private String subscriptionPackage;

        @SerializedName("updatedAt")
        private String updatedAt;

    }
    // Built by Gson the same way as Subscription, with no accessors. revenue_host_share is an int
    // while revenue_user_share is a String, so the two shares arrive as different types and a
    // numeric user share is kept as text.
    public static class Revenue {
        @SerializedName("createdAt")
        private String createdAt;

        @SerializedName("deletedAt")
        private String deletedAt;

        @SerializedName("revenue_host_share")
        private int revenueHostShare;

        @SerializedName("revenue_id")
        private String revenueId;

        @SerializedName("revenue_model")
        private String revenueModel;

        @SerializedName("revenue_user_id")
        private String revenueUserId;

        @SerializedName("revenue_user_share")
        private String revenueUserShare;

        @SerializedName("updatedAt")
        private String updatedAt;

    }

    // Wraps only the "image_set" object; an "image" value that lacks image_set yields an Image
    // whose getImageSet() returns null.
    public static class Image {
        @SerializedName("image_set")
        private ImageSet imageSet;

        public ImageSet getImageSet() {
            return imageSet;
        }

        public void setImageSet(ImageSet imageSet) {
            this.imageSet = imageSet;
        }
    }

    // Each string of the "urls" array becomes one list element in array order; a missing key
    // leaves the list null, not empty.
    public static class ImageSet {
        @SerializedName("urls")
        private List<String> urls;

        public List<String> getUrls() {
            return urls;
        }

        public void setUrls(List<String> urls) {
            this.urls = urls;
        }
    }

    // Reads only profile_image from the nested "user" object; Gson skips any other keys in it.
    public static class User {
        @SerializedName("profile_image")
        private String profileImage;

        public String getProfileImage() {
            return profileImage;
        }

        public void setProfileImage(String profileImage) {
            this.profileImage = profileImage;
        }
    }

}
