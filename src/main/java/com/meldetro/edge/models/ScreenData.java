package com.meldetro.edge.models;

import java.util.List;

import w6.b_2;

/**
 * Holds three lists side by side. Nothing here links entries across them, and each list stays null
 * until its setter runs.
 */
@SuppressWarnings({"ALL", "MismatchedQueryAndUpdateOfCollection"})
public class ScreenData {
    // The @b_2 strings are snake_case while the fields are camelCase. Renaming a field leaves its
    // @b_2 string untouched.
    @b_2("revenue")
    private List<Revenue> revenueList;

    @b_2("screen")
    private List<Screen> screenList;

    @b_2("subscription")
    private List<Subscription> subscriptionList;

    // Returns the stored list itself, not a copy. Changes made through it show up here and for
    // anyone else holding the same list. It may be null.
    public List<Revenue> getRevenueList() {
        return revenueList;
    }

    public List<Screen> getScreenList() {
        return screenList;
    }

    public List<Subscription> getSubscriptionList() {
        return subscriptionList;
    }

    // Stores the caller's list by reference. Later edits the caller makes to that list show
    // through the getters.
    public void setRevenueList(List<Revenue> revenueList) {
        this.revenueList = revenueList;
    }

    public void setScreenList(List<Screen> screenList) {
        this.screenList = screenList;
    }

    public void setSubscriptionList(List<Subscription> subscriptionList) {
        this.subscriptionList = subscriptionList;
    }


    // Numeric fields are primitives, so a field that was never set reads as 0 and cannot be told
    // apart from a real 0. Setters do no checks, so negative or out-of-range values are kept
    // exactly as given.
    public static class Screen{
        /**
         * Prices are doubles, so arithmetic on them carries binary rounding. Adding 0.1 three
         * times gives 0.30000000000000004, not 0.3. Round before displaying or comparing amounts.
         */
        @b_2("buying_price_per_sec")
        private double buyingPricePerSec;

        @b_2("contact_number")
        private String contactNumber;

        /**
         * All timestamps and dates stay raw strings, and nothing here parses them. Comparing them
         * as strings only orders them correctly if every value shares one format.
         */
        @b_2("createdAt")
        private String createdAt;

        @b_2("creative_min_duration_sec")
        private int creativeMinDurationSec;

        @b_2("deletedAt")
        private String deletedAt;

        @b_2("end_date")
        private String endDate;

        /**
         * image and imageId are set independently, and setting one never updates the other. The
         * same holds for user and userId.
         */
        @b_2("image")
        private Image image;

        @b_2("image_id")
        private String imageId;

        @b_2("min_locking_period_days")
        private int minLockingPeriodDays;

        @b_2("no_of_screens")
        private int noOfScreens;

        @b_2("profile_image")
        private String profileImage;

        /**
         * revenueId and subscriptionId are plain strings. Nothing in this class checks that a
         * matching entry exists in revenueList or subscriptionList.
         */
        @b_2("revenue_id")
        private String revenueId;

        @b_2("screen_audience_types")
        private String screenAudienceTypes;

        @b_2("screen_category")
        private String screenCategory;

        @b_2("screen_country")
        private String screenCountry;

        @b_2("screen_description")
        private String screenDescription;

        @b_2("screen_dimension")
        private String screenDimension;


        @b_2("screen_district")
        private String screenDistrict;

        @b_2("screen_footfall")
        private String screenFootfall;

        @b_2("screen_geo_coordinates")
        private String screenGeoCoordinates;

        @b_2("screen_google_map_link")
        private String screenGoogleMapLink;

        @b_2("screen_id")
        private String screenId;

        @b_2("screen_location")
        private String screenLocation;

        @b_2("screen_name")
        private String screenName;

        /**
         * This is an int, while screenTotalDuration is a String, so combining the two needs a
         * parse first.
         */
        @b_2("screen_per_slot_duration")
        private int screenPerSlotDuration;

        @b_2("screen_price_per_second")
        private double screenPricePerSecond;

        @b_2("screen_restricted_slots")
        private int screenRestrictedSlots;

        @b_2("screen_state")
        private String screenState;

        @b_2("screen_subcategory")
        private String screenSubcategory;

        @b_2("screen_total_duration")
        private String screenTotalDuration;

        @b_2("screen_total_slots")
        private int screenTotalSlots;

        @b_2("screen_total_views")
        private int screenTotalViews;

        @b_2("screen_type")
        private String screenType;

        @b_2("screen_visibility_area")
        private String screenVisibilityArea;

        /**
         * Held as an int, so only whole percentages fit. A margin such as 12.5 cannot be
         * represented here.
         */
        @b_2("selling_margin_in_percentage")
        private int sellingMarginInPercentage;

        @b_2("special_label")
        private String specialLabel;

        @b_2("start_date")
        private String startDate;

        @b_2("subscription_id")
        private String subscriptionId;

        @b_2("updatedAt")
        private String updatedAt;

        /**
         * Screen keeps its own profileImage beside user.profileImage. The two are set separately
         * and may differ.
         */
        @b_2("user")
        private User user;

        @b_2("user_id")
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

    public static class Subscription {
        @b_2("createdAt")
        private String createdAt;

        @b_2("deletedAt")
        private String deletedAt;

        @b_2("subscription_acquisition_model")
        private String subscriptionAcquisitionModel;

        @b_2("subscription_id")
        private String subscriptionId;

        @b_2("subscription_package")
        private String subscriptionPackage;

        @b_2("updatedAt")
        private String updatedAt;

    }
    public static class Revenue {
        @b_2("createdAt")
        private String createdAt;

        @b_2("deletedAt")
        private String deletedAt;

        @b_2("revenue_host_share")
        private int revenueHostShare;

        @b_2("revenue_id")
        private String revenueId;

        @b_2("revenue_model")
        private String revenueModel;

        @b_2("revenue_user_id")
        private String revenueUserId;

        @b_2("revenue_user_share")
        private String revenueUserShare;

        @b_2("updatedAt")
        private String updatedAt;

    }

    // Reaching a URL goes through getImage().getImageSet().getUrls(), and any step may be null.
    // The final list may also be empty.
    public static class Image {
        @b_2("image_set")
        private ImageSet imageSet;

        public ImageSet getImageSet() {
            return imageSet;
        }

        public void setImageSet(ImageSet imageSet) {
            this.imageSet = imageSet;
        }
    }

    public static class ImageSet {
        @b_2("urls")
        private List<String> urls;

        public List<String> getUrls() {
            return urls;
        }

        public void setUrls(List<String> urls) {
            this.urls = urls;
        }
    }

    public static class User {
        @b_2("profile_image")
        private String profileImage;

        public String getProfileImage() {
            return profileImage;
        }

        public void setProfileImage(String profileImage) {
            this.profileImage = profileImage;
        }
    }

}
