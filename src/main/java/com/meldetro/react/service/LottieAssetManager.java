package com.meldetro.react.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.meldetro.serices.datasource.DataSourceDownloadWatcher;
import com.meldetro.utils.AppProperties;
import com.meldetro.utils.datasource.AccessCsvStore;
import com.meldetro.utils.datasource.CsvUtilsManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BinaryOperator;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieImageAsset;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Holds only static members, so every view and caller in the process shares one cache, one name
 * mapping and one active view.
 */
public class LottieAssetManager {
    private static final String TAG = "iMediaAssetManager";
    /**
     * Keys are absolute file paths, record key values, or a key value joined to a column with "_".
     * Values are the assets whose bitmaps are handed back on a hit, and clearLottieCanvas recycles
     * those bitmaps.
     */
    private static final Map<String, LottieImageAsset> bitmapCache = new ConcurrentHashMap();
    /**
     * Folder of the current media; asset files are looked up in it and in its "images" subfolder,
     * and its last path segment is the token used to build data-source references.
     */
    public static String mediaID = null;
    /**
     * Starts at 0, so calling applyCustomDelegate with id 0 installs nothing until some other id
     * has been applied.
     */
    private static int viewId = 0;
    private static LottieAnimationView lottieViewMaster = null;
    private static boolean applied = false;
    private static int DELAYED_INTERVAL_BITMAP_CLEANUP_MIILLIS = 1500;
    private static long previousUsedMemory = -1;
    /**
     * Maps asset names, column numbers and "<dsId>_PK" keys to replacement values. The fetch
     * delegate reads it, and the same map instance is given to each text delegate.
     */
    private static final Map<String, String> imageMapper = new ConcurrentHashMap();
    /**
     * Lazily created one-pixel transparent placeholder; createTinyImage replaces it each time it
     * runs.
     */
    private static Bitmap tinyImage = null;
    /**
     * Tokens are a single-quoted run, a double-quoted run, or a run without commas, so a quoted
     * parameter may hold commas. For QRCodeUrl,'a,b',200 the tokens are QRCodeUrl, a,b and 200. A
     * space before a quote makes the unquoted alternative match instead, so the quote must follow
     * the comma directly.
     */
    private static final Pattern CSV_SMART_PATTERN = Pattern.compile("'([^']*)'|\"([^\"]*)\"|([^,]+)");
    /**
     * Picks the colour mode (BN, FN, NL<n> or ND<n>) out of the fourth image-function argument.
     */
    private static final Pattern MODE_PATTERN = Pattern.compile("(BN|FN|NL\\d+|ND\\d+)");
    /**
     * Leading digits of the same argument give the percentile used to choose the major colour.
     */
    private static final Pattern NUMBER_PREFIX_PATTERN = Pattern.compile("^(\\d+)");
    /**
     * Matches T_D<digits>_<optional N><digits>_<rest>; for T_D3_N12_A_B the groups are D3, N12 and
     * A_B.
     */
    private static final Pattern T_PATTERN = Pattern.compile("^T_(D\\d+)_(N?[0-9]+)_(.+)$");
    private static Context appContext = null;
    /**
     * One paint per thread, so addShadowWithBlurEdges can reuse it without sharing it across
     * threads; its mask filter is reset after each extraction.
     */
    private static final ThreadLocal<Paint> SHADOW_PAINT_POOL = new ThreadLocal<Paint>() {
        @Override
        public Paint initialValue() {
            return new Paint(Paint.ANTI_ALIAS_FLAG);
        }
    };

    /**
     * Installs the fetch delegate, the text delegate and an end listener only when the id differs
     * from the last one applied, and stores the view and context that later calls depend on.
     * Repeating an id does nothing even if a different view is passed.
     */
    public static void applyCustomDelegate(int lottieViewId, Context appLevelContext, LottieAnimationView lottieView, String tmpMediaID) {
        if (lottieViewId != viewId) {
            viewId = lottieViewId;
            lottieViewMaster = lottieView;
            appContext = appLevelContext;
            // From here on the view asks IEventImageAssetDelegate for every image asset bitmap.
            lottieView.setImageAssetDelegate(new IEventImageAssetDelegate());
            lottieView.setTextDelegate(new CustomTextDelegate(lottieView, imageMapper));
            AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            };
            lottieView.addAnimatorListener(listenerAdapter);
        }
    }

    /**
     * Recycles every cached bitmap and detaches it from its asset before clearing the cache, then
     * drops the view's drawable and composition, installs a fresh text delegate, clears the
     * composition cache and empties the name mapping. Any exception, including a null view before
     * applyCustomDelegate has run, is swallowed and leaves the later steps undone.
     */
    public static void clearLottieCanvas() {
        try {
            for (LottieImageAsset asset : bitmapCache.values()) {
                Bitmap bitmap = asset.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // Detaching the bitmap stops an asset that is still referenced elsewhere from
                // handing out a recycled bitmap.
                asset.setBitmap(null);
            }
            bitmapCache.clear();
            // The cast expects the view's drawable to be the library's drawable; a different type
            // throws and the remaining steps are skipped.
            LottieDrawable currentDraw = (LottieDrawable) lottieViewMaster.getDrawable();
            if (currentDraw != null) {
                lottieViewMaster.setImageDrawable(null);
                lottieViewMaster.clearAnimation();
                currentDraw.clearComposition();
                CustomTextDelegate customTextDelegate = new CustomTextDelegate(lottieViewMaster, imageMapper);
                lottieViewMaster.setTextDelegate(customTextDelegate);
            }
            LottieCompositionFactory.clearCache(lottieViewMaster.getContext());
            imageMapper.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Pre-resolves the images of the given records. For each slot mapped to dsId and each image
     * template of that slot, "{X}" is replaced with "N" and the record id, and the result goes
     * through processMediaLibraryImage. For example a template T_D3_{X}_A with record 12 becomes
     * T_D3_N12_A.
     */
    public static void invokeDataSourceImageCache(String dsId, List<String> ridList) {
        if (dsId == null || dsId.trim().isEmpty() || ridList == null || ridList.isEmpty()) {
            return;
        }
        Set<String> slotNoSet = CsvUtilsManager.loaderMapping.getLoaderKeysByValue(dsId);
        if (slotNoSet != null && !slotNoSet.isEmpty()) {
            for (String slotNo : slotNoSet) {
                Set<String> iMetaList = CsvUtilsManager.loaderMapping.getIMediaMetaAttributes(slotNo);
                if (iMetaList != null && !iMetaList.isEmpty()) {
                    for (String rid : ridList) {
                        if (rid != null && !rid.isEmpty()) {
                            // The "N" prefix makes getDataRowByCriteria read the id as a row index
                            // rather than a sequential key.
                            String si = "N" + rid;
                            for (String iMeta : iMetaList) {
                                if (iMeta != null && !iMeta.isEmpty()) {
                                    String resolved = iMeta.replace("{X}", si);
                                    // No folder and no asset are passed, so nothing is added to
                                    // the bitmap cache and the returned bitmap is discarded; the
                                    // effects that remain are file reads and any download that
                                    // gets started.
                                    processMediaLibraryImage(resolved, dsId, null, null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the cached images of each record, so they resolve afresh. Non-numeric record ids are
     * skipped. The key column comes from imageMapper under <dsId>_PK and defaults to product_id.
     */
    public static void clearDataSourceImageCache(String dsId, List<String> ridList) {
        if (dsId == null || dsId.trim().isEmpty() || ridList == null || ridList.isEmpty()) {
            return;
        }
        for (String rid : ridList) {
            if (rid != null && !rid.trim().isEmpty()) {
                try {
                    // Ids here are always row indexes; a value like "N12" fails to parse and that
                    // record is skipped.
                    int recordNumber = Integer.parseInt(rid.trim());
                    List<String> rowData = CsvUtilsManager.getRowDataByRowIndex(dsId, recordNumber);
                    if (rowData != null && !rowData.isEmpty()) {
                        String primKeyCol = imageMapper.get(dsId + "_PK");
                        if (primKeyCol == null || primKeyCol.trim().isEmpty()) {
                            primKeyCol = "product_id";
                        }
                        String pkValue = CsvUtilsManager.getColumnValue(dsId, rowData, primKeyCol);
                        // The resolver caches a record's images under the key value, or under the
                        // key value, "_" and the column.
                        if (pkValue != null && !pkValue.isEmpty()) {
                            // Requiring the underscore keeps key 12 from removing the entries of
                            // key 123.
                            bitmapCache.keySet().removeIf(k -> k.equals(pkValue) || k.startsWith(pkValue + "_"));
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    /**
     * Resolves a "T_" reference to a bitmap. Splitting on "_" gives the row id as the third part
     * and the slot as the fourth, so T_D3_N12_A yields row N12 and slot A. The steps run in order:
     * cache, the column value as an image function, the DS folders, a download, the media folder,
     * and finally the placeholder. A non-null folder path enables the media-folder step and the
     * cache writes.
     */
    public static Bitmap processMediaLibraryImage(String imageName, String dsId, String extActualFolderPath, LottieImageAsset asset) {
        String[] split = imageName.split("_");
        String slotNo = split.length >= 4 ? split[3] : "";
        String rowId = split.length >= 3 ? split[2] : "";
        boolean dynamicURLSupport = extActualFolderPath != null;
        // Returns [data-source id, resolved column value, extra parts...], or an empty array when
        // the name does not match, which leads straight to the placeholder at the end.
        String[] translatedInfo = getRowAndColumnInfoFromTranslatedFile(imageName, slotNo);
        if (translatedInfo != null && translatedInfo.length >= 2 && translatedInfo[0] != null && !translatedInfo[0].trim().isEmpty()) {
            String actualDsId = translatedInfo[0].trim();
            String primaryImageName = translatedInfo[1].trim();
            // Data-source lookups are keyed by the media token, "_" and the D id, for example
            // m1_D3.
            String iMetaRef = getMediaIdToken() + "_" + actualDsId;
            if (dynamicURLSupport) {
                // Records the image name against that reference, then replaces the dsId argument
                // with the id the reference resolves to, so the caller's dsId is ignored on this
                // path.
                CsvUtilsManager.loaderMapping.updateiMediaDSResourceData(iMetaRef, imageName);
                dsId = CsvUtilsManager.resolveDataSourceId(iMetaRef);
            }
            String dsType = CsvUtilsManager.getDataSourceMetaAttributes(dsId, "dsType");
            String cacheKey = primaryImageName;
            // System sources cache per column. A value P7 with first extra part A gives the key
            // P7_A, and other sources use P7 alone.
            if ("system".equalsIgnoreCase(dsType) && translatedInfo.length >= 3 && translatedInfo[2] != null && !translatedInfo[2].trim().isEmpty()) {
                String columnName = translatedInfo[2].trim();
                cacheKey = primaryImageName + "_" + columnName;
            }
            // A hit returns the cached asset's bitmap without touching disk; an empty key is never
            // looked up.
            if (!cacheKey.isEmpty() && bitmapCache.containsKey(cacheKey)) {
                LottieImageAsset cachedAsset = bitmapCache.get(cacheKey);
                return cachedAsset.getBitmap();
            }
            List<String> rowData = getDataRowByCriteria(iMetaRef, rowId);
            if (rowData != null) {
                // The column value is tried as an "Fn(...)" expression with the slot as resource
                // name, which names the function's cache file; other values return null and fall
                // through.
                Bitmap fnBitmap = handleImageFnHandler(actualDsId, rowData, slotNo, primaryImageName);
                if (fnBitmap != null) {
                    if (!cacheKey.isEmpty() && dynamicURLSupport && asset != null) {
                        bitmapCache.put(cacheKey, asset);
                    }
                    return fnBitmap;
                }
            }
            // The third element, when present, becomes a suffix for the local file name and the
            // fallback name passed to the downloader.
            String imageUrl = (translatedInfo.length <= 2 || translatedInfo[2] == null) ? "" : translatedInfo[2].trim();
            String sourceName = (translatedInfo[1] == null || translatedInfo[1].isEmpty()) ? imageName : translatedInfo[1];
            boolean isHttpResource = !TextUtils.isEmpty(sourceName) && (sourceName.startsWith("http://") || sourceName.startsWith("https://"));
            boolean isMRId = !TextUtils.isEmpty(sourceName) && sourceName.startsWith("mr://");
            if (isHttpResource) {
                sourceName = generateSafeFileNameFromUrl(sourceName);
            } else if (isMRId) {
                sourceName = extractImgId(sourceName);
            }
            // Only plain names take the suffix: a value shoe.png with suffix A is looked up as
            // shoe.png_A.
            String lookupFileName = (!TextUtils.isEmpty(imageUrl) && !isHttpResource && !isMRId) ? sourceName + "_" + imageUrl : sourceName;
            // DS/common is searched before DS/<dsId>.
            File localDataSourceImage = findImageInDsFolder(dsId, lookupFileName);
            if (localDataSourceImage != null && localDataSourceImage.exists()) {
                // loadBitmapOptimized already caches the asset under the file path; the asset is
                // cached under the record key as well when a folder path was given.
                Bitmap bitmap = loadBitmapOptimized(localDataSourceImage.getAbsolutePath(), asset);
                if (bitmap != null && dynamicURLSupport) {
                    if (asset != null) {
                        bitmapCache.put(cacheKey, asset);
                    }
                }
                return bitmap;
            }
            String originalImageName = (translatedInfo[1] == null || translatedInfo[1].isEmpty()) ? imageName : translatedInfo[1];
            boolean validMrId = isMRId && extractImgId(originalImageName) != null;
            boolean isEffectiveHttpUrl = !TextUtils.isEmpty(originalImageName) && (isHttpResource || validMrId);
            // Reaching here for a system source starts a download and returns the placeholder
            // without checking the media folder.
            if ("system".equalsIgnoreCase(dsType)) {
                triggerImageDownload(translatedInfo[1], imageUrl, dsId, cacheKey, asset, dynamicURLSupport);
                if (tinyImage == null) {
                    return createTinyImage();
                }
                return tinyImage;
            }
            if (isEffectiveHttpUrl) {
                // Other sources start the download but still try the media folder during this
                // call, so a local copy can be shown while the download runs.
                triggerImageDownload(originalImageName, imageUrl, dsId, cacheKey, asset, dynamicURLSupport);
            }
            if (dynamicURLSupport) {
                // The media folder is tried first, then its "images" subfolder.
                File primaryFoundImage = new File(extActualFolderPath, originalImageName);
                if (!primaryFoundImage.exists()) {
                    File fallbackImage = new File(extActualFolderPath + File.separator + "images", originalImageName);
                    if (fallbackImage.exists()) {
                        primaryFoundImage = fallbackImage;
                    } else {
                        primaryFoundImage = null;
                    }
                }
                if (primaryFoundImage != null) {
                    return loadBitmapOptimized(primaryFoundImage.getAbsolutePath(), asset);
                }
            }
            if (tinyImage == null) {
                return createTinyImage();
            }
            return tinyImage;
        }
        if (tinyImage == null) {
            return createTinyImage();
        }
        return tinyImage;
    }

    /**
     * Asks ImageDownloadManager for the image and, once a path arrives, loads it into the asset
     * (which caches it under that path), caches it under the record key when allowed, and notifies
     * dependants of the file. A null path ends the callback, and a null asset leaves only the
     * notification.
     */
    private static void triggerImageDownload(String primaryImageUrl, final String fallbackImageName, final String dsId, final String cacheKey, final LottieImageAsset asset, final boolean dynamicURLSupport) {
        ImageDownloadManager.getImage(primaryImageUrl, fallbackImageName, dsId, downloadedPath -> {
            if (downloadedPath == null) {
                return;
            }
            if (asset != null) {
                LottieAssetManager.loadBitmapOptimized(downloadedPath, asset);
                if (dynamicURLSupport) {
                    LottieAssetManager.bitmapCache.put(cacheKey, asset);
                }
            }
            DataSourceDownloadWatcher.invokeDependenciesResources(downloadedPath, dsId);
        });
    }

    /**
     * Looks in DS/common first and then in DS/<dsId>, both under the base folder. Both folders are
     * created as a side effect even when the lookup fails.
     */
    private static File findImageInDsFolder(String dsId, String imageFileName) {
        File baseFolder = AppProperties.getBaseFolder();
        File dsFolder = new File(baseFolder, "DS" + File.separator + "common");
        ensureDir(dsFolder);
        File dsFallback = new File(dsFolder, imageFileName);
        if (dsFallback.exists()) {
            return dsFallback;
        }
        File dsIdFolder = new File(baseFolder, "DS" + File.separator + dsId);
        ensureDir(dsIdFolder);
        File dsIdFile = new File(dsIdFolder, imageFileName);
        if (dsIdFile.exists()) {
            return dsIdFile;
        }
        return null;
    }

    private static void ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Fills a bitmap of the given size with a parsed colour. Color.parseColor accepts forms such
     * as #RRGGBB or #AARRGGBB, but RGB_565 keeps no alpha. A null or blank colour, a non-positive
     * size, a parse error, a failed encode or running out of memory all give null.
     */
    private static Bitmap generateColoredImage(String backgroudColour, int width, int height) {
        ByteArrayOutputStream baos = null;
        if (backgroudColour == null) {
            return null;
        }
        try {
            if (backgroudColour.trim().isEmpty() || width <= 0 || height <= 0) {
                return null;
            }
            int color = Color.parseColor(backgroudColour.trim());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.eraseColor(color);
            baos = new ByteArrayOutputStream(1024);
            // The JPEG bytes are not kept; a failed encode only turns the result into null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)) {
                return null;
            }
            return bitmap;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Draws a two-stop linear gradient from baseColor, lighter at the start and darker at the end.
     * The shade parameter holds percentages such as L40,D20 and defaults to L25 and D0. For a base
     * brightness of 0.5, L40,D20 gives a start of 0.9 and an end of 0.3. The angle is given in
     * degrees.
     */
    private static Bitmap generateGradientColoredImage(int baseColor, int width, int height, String angleAndCords, String shadeFactorParam) {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        float startLight = 0.25f;
        float endDark = 0.0f;
        if (shadeFactorParam != null && !shadeFactorParam.trim().isEmpty()) {
            String[] parts = shadeFactorParam.split(",");
            for (String part : parts) {
                // A malformed entry stops parsing but keeps the values read so far
                try {
                    String p = part.trim().toUpperCase();
                    if (p.length() >= 2) {
                        char type = p.charAt(0);
                        // Entries shorter than two characters are skipped; percentages are clamped
                        // to 0..1, so L150 acts like L100.
                        float value = Float.parseFloat(p.substring(1)) / 100.0f;
                        if (type == 'L') {
                            startLight = Math.max(0.0f, Math.min(value, 1.0f));
                        } else if (type == 'D') {
                            endDark = Math.max(0.0f, Math.min(value, 1.0f));
                        }
                    }
                } catch (Exception e) {
                    break;
                }
            }
        }
        float[] start = hsv.clone();
        float[] end = hsv.clone();
        // Brightness stays within 0..1 after the shift, so a white base cannot get lighter.
        start[2] = Math.min(1.0f, start[2] + startLight);
        end[2] = Math.max(0.0f, end[2] - endDark);
        int startColor = Color.HSVToColor(start);
        int endColor = Color.HSVToColor(end);
        float angle = 0.0f;
        if (angleAndCords != null) {
            try {
                angle = Float.parseFloat(angleAndCords);
            } catch (NumberFormatException e) {
                angle = 0.0f;
            }
        }
        // The end points lie on a line through the centre at the given angle, half the diagonal
        // away, so the gradient covers the rectangle at any angle. For a 100 by 100 image at 0
        // degrees they are about (-20.7, 50) and (120.7, 50), running left to right; 90 degrees
        // runs top to bottom.
        double rad = Math.toRadians(angle);
        float r = ((float) Math.hypot(width, height)) / 2.0f;
        float x0 = (float) (width / 2.0f - Math.cos(rad) * r);
        float y0 = (float) (height / 2.0f - Math.sin(rad) * r);
        float x1 = (float) (Math.cos(rad) * r + width / 2.0f);
        float y1 = (float) (Math.sin(rad) * r + height / 2.0f);
        LinearGradient lg = new LinearGradient(x0, y0, x1, y1, startColor, endColor, Shader.TileMode.CLAMP);
        return createGradientBitmap(lg, width, height, false);
    }

    /**
     * Paints the shader over an opaque RGB_565 bitmap with dithering to soften banding. The
     * lossless flag only picks the encoding of bytes that are discarded, so the returned bitmap is
     * the same either way.
     */
    private static Bitmap createGradientBitmap(Shader shader, int width, int height, boolean lossless) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setDither(true);
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        canvas.drawRect(new Rect(0, 0, width, height), paint);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        Bitmap.CompressFormat format;
        int quality;
        if (!lossless) {
            format = Bitmap.CompressFormat.JPEG;
            quality = 90;
        } else {
            format = Bitmap.CompressFormat.WEBP_LOSSLESS;
            quality = 100;
        }
        bitmap.compress(format, quality, baos);
        try {
            baos.close();
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Renders qrText as a QR bitmap qSize pixels square, optionally with a drop shadow and a
     * centred overlay. Empty text returns null, and so does any exception, including a missing
     * appContext on the shadow path.
     */
    private static Bitmap generateQRCode(String qrText, int qSize, int qBarWidth, int qBarForeColor, int qBarBackColor, ErrorCorrectionLevel qRCodeECL, Bitmap overlayImage, float overlayScale, boolean enableShadow, String shadowColor) {
        if (qrText == null || qrText.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream sqrCodeBAOS = new ByteArrayOutputStream();
        Bitmap resultBitmap;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // The margin is the quiet zone in modules, and the error correction level trades
            // capacity for damage tolerance.
            hints.put(EncodeHintType.MARGIN, qBarWidth);
            hints.put(EncodeHintType.ERROR_CORRECTION, qRCodeECL);
            BitMatrix bitMatrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, qSize, qSize, hints);
            // The loop reads exactly qSize by qSize cells from the matrix, one pixel per cell.
            int[] pixels = new int[qSize * qSize];
            for (int y = 0; y < qSize; y++) {
                int offset = y * qSize;
                for (int x = 0; x < qSize; x++) {
                    // Read the module bit at (x, y) from the matrix
                    pixels[offset + x] = bitMatrix.get(x, y) ? qBarForeColor : qBarBackColor;
                }
            }
            Bitmap qrCodeBmp = Bitmap.createBitmap(pixels, qSize, qSize, Bitmap.Config.ARGB_8888);
            if (enableShadow) {
                int shadowColorInt = Color.parseColor(shadowColor);
                float radius = dpToPx(8.0f);
                float dx = dpToPx(2.0f);
                float dy = dpToPx(2.0f);
                // The shadow canvas grows by two blur radii and both offsets. At density 2 the
                // radius is 16 and the offsets are 4, so a 200-pixel code sits on a 240-pixel
                // canvas and is drawn at (20, 20).
                int padding = (int) ((radius * 2.0f) + qSize + Math.abs(dx) + Math.abs(dy));
                resultBitmap = Bitmap.createBitmap(padding, padding, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(qBarForeColor);
                paint.setShadowLayer(radius, dx, dy, shadowColorInt);
                canvas.drawBitmap(qrCodeBmp, radius + Math.max(0.0f, dx), radius + Math.max(0.0f, dy), paint);
                qrCodeBmp.recycle();
            } else {
                resultBitmap = qrCodeBmp;
            }
            // The overlay is used only for scales strictly between 0 and 1, and it is centred on
            // the result, shadow padding included.
            if (overlayImage != null && overlayScale > 0.0f && overlayScale < 1.0f) {
                int overlaySize = (int) (qSize * overlayScale);
                Bitmap scaled = Bitmap.createScaledBitmap(overlayImage, overlaySize, overlaySize, true);
                // The bitmap built from a pixel array is immutable, so a mutable copy is drawn on
                // instead.
                Bitmap result = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas overlayCanvas = new Canvas(result);
                float left = (result.getWidth() - overlaySize) / 2;
                float top = (result.getHeight() - overlaySize) / 2;
                overlayCanvas.drawBitmap(scaled, left, top, null);
                // createScaledBitmap can return its input unchanged when the size already matches;
                // the check keeps the caller's overlay from being recycled.
                if (scaled != overlayImage) {
                    scaled.recycle();
                }
                if (resultBitmap != qrCodeBmp) {
                    resultBitmap.recycle();
                }
                resultBitmap = result;
            }
            // The PNG bytes are discarded; the bitmap itself is returned.
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, sqrCodeBAOS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                sqrCodeBAOS.close();
            } catch (IOException e) {
            }
        }
        return resultBitmap;
    }

    /**
     * Needs appContext from applyCustomDelegate; at density 2, 8 dp is 16 pixels.
     */
    private static float dpToPx(float dp) {
        return dp * appContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Encodes the bitmap as PNG into memory and returns a stream over the bytes. The buffer starts
     * at half the pixel count as a size guess. A null or recycled bitmap, or any failure, gives
     * null.
     */
    private static InputStream compressBitmapToPNGStream(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            int estimatedCompressedSize = (bitmap.getWidth() * bitmap.getHeight()) / 2;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(estimatedCompressedSize);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            return new ByteArrayInputStream(bos.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Evaluates an image function written as Fn(name,arg1,...,arg6). QRCodeUrl takes text, size
     * and a shadow flag, ColouredImage takes a colour and WxH, and the image-based functions take
     * a source image plus options. A null expression returns null. Any exception, such as a
     * missing argument or a bad number, returns the placeholder, while a null from a generator is
     * returned as it is.
     */
    public static Bitmap getDataFromImageFunction(String dsId, List<String> ridRowData, String resourceName, String imageFunctionExpr) {
        if (imageFunctionExpr == null) {
            return null;
        }
        Bitmap defaultImage = tinyImage;
        if (defaultImage == null) {
            defaultImage = createTinyImage();
        }
        // Removes only a leading "Fn(" and a single trailing ")": Fn(ColouredImage,#FF0000,10x20)
        // becomes ColouredImage,#FF0000,10x20.
        String insideExpr = imageFunctionExpr.replaceAll("^Fn\\(|\\)$", "").trim();
        ArrayList<String> params = new ArrayList<>();
        Matcher tokenMatcher = CSV_SMART_PATTERN.matcher(insideExpr);
        while (tokenMatcher.find()) {
            String token = tokenMatcher.group(1) != null ? tokenMatcher.group(1) : tokenMatcher.group(2) != null ? tokenMatcher.group(2) : tokenMatcher.group(3);
            if (token != null) {
                params.add(token.trim());
            }
        }
        if (params.isEmpty()) {
            return defaultImage;
        }
        String functionName = params.get(0);
        String arg1 = params.size() > 1 ? params.get(1) : null;
        String arg2 = params.size() > 2 ? params.get(2) : null;
        String arg3 = params.size() > 3 ? params.get(3) : null;
        String arg4 = params.size() > 4 ? params.get(4) : null;
        String arg5 = params.size() > 5 ? params.get(5) : null;
        String arg6 = params.size() > 6 ? params.get(6) : null;
        try {
            if ("QRCodeUrl".equalsIgnoreCase(functionName)) {
                int qrSize = Integer.parseInt(arg2);
                // With a data source, placeholders in the text are filled from the row under the
                // media token and dsId reference; without one the text is used as written.
                String qrText = dsId != null ? CsvUtilsManager.resolvePlaceholders(getMediaIdToken() + "_" + dsId, ridRowData, arg1) : arg1;
                boolean isEnableShadow = arg3 != null ? Boolean.parseBoolean(arg3) : false;
                // The QR code is black on white with a one-module margin and the lowest error
                // correction level.
                return generateQRCode(qrText, qrSize, 1, Color.BLACK, Color.WHITE, ErrorCorrectionLevel.L, null, 0.0f, isEnableShadow, "#88000000");
            }
            if ("ColouredImage".equalsIgnoreCase(functionName)) {
                // The size is written WxH, for example 10x20; a missing "x" throws and yields the
                // placeholder.
                String[] wh = arg2.split("x");
                int width = Integer.parseInt(wh[0]);
                int height = Integer.parseInt(wh[1]);
                return generateColoredImage(arg1, width, height);
            }
            if ("GradiantMajorColorImage".equalsIgnoreCase(functionName) || "GetMajorColorFromImage".equalsIgnoreCase(functionName) || "AddShadow".equalsIgnoreCase(functionName) || "GetBestBackground".equalsIgnoreCase(functionName) || "RecolorWithBestBackground".equalsIgnoreCase(functionName)) {
                boolean gradientFG = functionName.equalsIgnoreCase("GradiantMajorColorImage");
                String mode = "";
                // Relative sources are first looked for directly in the media folder.
                File mediaFile = new File(mediaID, arg1);
                String ridPlaceholder = getMediaIdToken() + "_" + dsId;
                String resolvedActualDsId = CsvUtilsManager.resolveDataSourceId(ridPlaceholder);
                File cacheFile;
                if (resolvedActualDsId != null) {
                    boolean isIMediaResource = arg1.startsWith("mr://");
                    String imgCachedName;
                    String cacheFolderName;
                    if (arg1.startsWith("http://") || arg1.startsWith("https://")) {
                        imgCachedName = generateSafeFileNameFromUrl(arg1);
                        cacheFolderName = "common";
                    } else if (!isIMediaResource) {
                        imgCachedName = arg1;
                        cacheFolderName = resolvedActualDsId;
                    } else {
                        imgCachedName = extractImgId(arg1);
                        cacheFolderName = "common";
                    }
                    // The cached result is named after the source image with the slot inserted before the extension
                    String cachedFileName = imgCachedName.contains(".") ? imgCachedName.substring(0, imgCachedName.lastIndexOf('.')) + "_" + resourceName + imgCachedName.substring(imgCachedName.lastIndexOf('.')) : imgCachedName + "_" + resourceName;
                    // For example shoe.png with resource A is cached as DS/<id>/shoe_A.png. An
                    // existing file is returned before any other argument is read.
                    cacheFile = new File(AppProperties.getBaseFolder(), "DS" + File.separator + cacheFolderName + File.separator + cachedFileName);
                    if (cacheFile.exists()) {
                        return loadBitmapFromFile(cacheFile.getAbsolutePath());
                    }
                } else {
                    cacheFile = null;
                }
                String dsType = CsvUtilsManager.getDataSourceMetaAttributes(resolvedActualDsId, "dsType");
                String resourcePath = arg1;
                if (!TextUtils.isEmpty(arg1)) {
                    boolean isIMediaResource = arg1.startsWith("mr://");
                    boolean isRemote = arg1.startsWith("http://") || arg1.startsWith("https://");
                    if (isIMediaResource || isRemote) {
                        if (isIMediaResource) {
                            String regImg = extractImgId(resourcePath);
                            File baseFolder = AppProperties.getBaseFolder();
                            File commonFolder = new File(baseFolder, "DS" + File.separator + "common");
                            File imgFile = new File(commonFolder, regImg);
                            if (!imgFile.exists()) {
                                DataSourceDownloadWatcher.addDataSourceDownloadWatcher(imgFile.getAbsolutePath(), imageFunctionExpr);
                                triggerImageDownload(resourcePath, "", resolvedActualDsId, regImg, null, false);
                                return defaultImage;
                            }
                            resourcePath = imgFile.getAbsolutePath();
                        } else {
                            String imgCachedName = generateSafeFileNameFromUrl(resourcePath);
                            File baseFolder = AppProperties.getBaseFolder();
                            File commonFolder = new File(baseFolder, "DS" + File.separator + "common");
                            File remoteFile = new File(commonFolder, imgCachedName);
                            if (!remoteFile.exists()) {
                                DataSourceDownloadWatcher.addDataSourceDownloadWatcher(remoteFile.getAbsolutePath(), imageFunctionExpr);
                                triggerImageDownload(resourcePath, "", resolvedActualDsId, imgCachedName, null, false);
                                return defaultImage;
                            }
                            resourcePath = remoteFile.getAbsolutePath();
                        }
                    }
                }
                Bitmap bitmap;
                // System sources resolve relative paths under DS/<id>; a missing file is
                // registered with the watcher, but no download is started here.
                if ("system".equalsIgnoreCase(dsType)) {
                    if (!resourcePath.startsWith("/")) {
                        File baseFolder = AppProperties.getBaseFolder();
                        File dsFile = new File(baseFolder, "DS" + File.separator + resolvedActualDsId + File.separator + resourcePath);
                        if (!dsFile.exists()) {
                            DataSourceDownloadWatcher.addDataSourceDownloadWatcher(dsFile.getAbsolutePath(), imageFunctionExpr);
                            return defaultImage;
                        }
                        resourcePath = dsFile.getAbsolutePath();
                    }
                    bitmap = loadBitmapFromFile(resourcePath);
                    if (bitmap == null) {
                        return defaultImage;
                    }
                } else {
                    // Other sources use a cached bitmap for the same path string, then the media
                    // folder, then its "images" subfolder.
                    if (!resourcePath.isEmpty() && bitmapCache.containsKey(resourcePath)) {
                        LottieImageAsset cached = bitmapCache.get(resourcePath);
                        bitmap = cached.getBitmap();
                    } else {
                        if (!resourcePath.startsWith("/")) {
                            File folderFile = mediaFile;
                            if (!folderFile.exists()) {
                                folderFile = new File(mediaID + File.separator + "images", resourcePath);
                            }
                            if (!folderFile.exists()) {
                                return defaultImage;
                            }
                            resourcePath = folderFile.getAbsolutePath();
                        }
                        bitmap = loadBitmapFromFile(resourcePath);
                        if (bitmap == null) {
                            return defaultImage;
                        }
                    }
                }
                // Shadow settings are fixed, and the result is written to the cache file so later
                // calls load it directly.
                if (functionName.equalsIgnoreCase("AddShadow")) {
                    float blurRadius = 15.0f;
                    float shadowRadius = 10.0f;
                    float offsetX = 6.0f;
                    float offsetY = 6.0f;
                    int shadowColor = Color.parseColor("#B3272727");
                    Bitmap outBitmap = addShadowWithBlurEdges(bitmap, blurRadius, shadowRadius, offsetX, offsetY, shadowColor);
                    if (outBitmap != null && cacheFile != null && resolvedActualDsId != null) {
                        saveBitmapToFileAutoFormat(outBitmap, cacheFile, 100);
                    }
                    return outBitmap;
                }
                // Both names do the same work: pick a dark or light grey from the image's average
                // brightness and paint every visible pixel in that grey.
                if (functionName.equalsIgnoreCase("RecolorWithBestBackground") || functionName.equalsIgnoreCase("GetBestBackground")) {
                    String bestBg = getBestBackgroundHex(bitmap);
                    Bitmap recoloredBitmap = fastRecolor(bitmap, bestBg);
                    if (recoloredBitmap != null && cacheFile != null && resolvedActualDsId != null) {
                        saveBitmapToFileAutoFormat(recoloredBitmap, cacheFile, 100);
                    }
                    return recoloredBitmap;
                }
                // The fourth argument joins a percentile and a mode. 80FN gives 80 and FN, ND30
                // keeps the default 75 and gives ND30, and no argument means 75 with no mode.
                int accuracy = 75;
                if (arg4 != null && !arg4.isEmpty()) {
                    String clean = arg4.trim().toUpperCase();
                    Matcher modeMatcher = MODE_PATTERN.matcher(clean);
                    if (modeMatcher.find()) {
                        mode = modeMatcher.group();
                    }
                    Matcher numberMatcher = NUMBER_PREFIX_PATTERN.matcher(clean);
                    if (numberMatcher.find()) {
                        accuracy = Integer.parseInt(numberMatcher.group(1));
                    }
                }
                // The colour is stored per media token and full expression, so later calls with
                // the same expression skip the pixel analysis.
                Integer cachedColor = CsvUtilsManager.getMajorColor(getMediaIdToken(), imageFunctionExpr);
                int majorColor = cachedColor != null ? cachedColor : getMinimalMajorColor(bitmap, accuracy, mode, arg2);
                if (cachedColor == null) {
                    CsvUtilsManager.putMajorColor(getMediaIdToken(), imageFunctionExpr, majorColor);
                }
                // Without a size argument the colour is still computed and stored, but the
                // placeholder is returned.
                if (arg3 != null) {
                    String[] wh = arg3.split("x");
                    int width = Integer.parseInt(wh[0]);
                    int height = Integer.parseInt(wh[1]);
                    if (gradientFG) {
                        // The same fifth argument serves as angle and as shade list. 45 sets the
                        // angle and is ignored as a shade, while L40 sets the shade and leaves the
                        // angle at 0.
                        bitmap = generateGradientColoredImage(majorColor, width, height, arg5, arg5);
                    } else {
                        // The mask drops the alpha byte so the colour is written as #RRGGBB.
                        String colorHex = String.format("#%06X", majorColor & 0xFFFFFF);
                        bitmap = generateColoredImage(colorHex, width, height);
                    }
                    if (bitmap != null && cacheFile != null && resolvedActualDsId != null) {
                        saveBitmapToFileAutoFormat(bitmap, cacheFile, 100);
                    }
                    return bitmap;
                }
            }
        } catch (Exception e) {
        }
        return defaultImage;
    }

    /**
     * Builds a stable file name from the URL's last path segment, its extension and the hex hash
     * of the whole trimmed URL, so equal names from different URLs differ. A URL ending in
     * /photo.jpg gives photo_<hash>.jpg. Segments of three characters or fewer, or "uc", gain the
     * id query parameter, so /uc?id=abc gives uc_abc_<hash>.img.
     */
    private static String generateSafeFileNameFromUrl(String resourceURL) {
        if (TextUtils.isEmpty(resourceURL)) {
            return "remote_image.img";
        }
        try {
            String safeBase = resourceURL.trim();
            Uri uri = Uri.parse(safeBase);
            String baseNameRaw = uri.getLastPathSegment();
            if (TextUtils.isEmpty(baseNameRaw)) {
                baseNameRaw = "image";
            }
            String ext = "";
            int dot = baseNameRaw.lastIndexOf('.');
            if (dot > 0) {
                ext = baseNameRaw.substring(dot);
                baseNameRaw = baseNameRaw.substring(0, dot);
            }
            if (baseNameRaw.length() <= 3 || "uc".equalsIgnoreCase(baseNameRaw)) {
                String idParam = uri.getQueryParameter("id");
                if (!TextUtils.isEmpty(idParam)) {
                    baseNameRaw = baseNameRaw + "_" + idParam;
                }
            }
            // Only the base name is sanitised and cut to 64 characters; the extension is kept as
            // it is.
            String sanitized = baseNameRaw.replaceAll("[^a-zA-Z0-9_-]", "_");
            if (sanitized.length() > 64) {
                sanitized = sanitized.substring(0, 64);
            }
            String hash = Integer.toHexString(safeBase.hashCode());
            return sanitized + "_" + hash + (TextUtils.isEmpty(ext) ? ".img" : ext);
        } catch (Exception e) {
            String hash = Integer.toHexString(resourceURL.hashCode());
            return "remote_image_" + hash + ".img";
        }
    }

    private static String extractImgId(String mrURI) {
        if (TextUtils.isEmpty(mrURI) || !mrURI.startsWith("mr://")) {
            return null;
        }
        String out = mrURI.substring(5);
        int slash = out.lastIndexOf('/');
        if (slash >= 0) {
            return out.substring(slash + 1);
        }
        return out;
    }

    /**
     * Averages the pixels with alpha of at least 50 on a grid whose step is the shorter side
     * divided by 50, at least 1. Average luma above 150 gives dark grey #1E1E1E and anything else
     * light grey #F5F5F5. For an average of (200,200,200) the luma is 200, so the result is
     * #1E1E1E. A null or fully transparent bitmap gives #000000.
     */
    public static String getBestBackgroundHex(Bitmap bmp) {
        if (bmp == null) {
            return "#000000";
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int sampleRate = Math.max(1, Math.min(width, height) / 50);
        long sumR = 0;
        long sumG = 0;
        long sumB = 0;
        int count = 0;
        for (int y = 0; y < height; y += sampleRate) {
            for (int x = 0; x < width; x += sampleRate) {
                int color = bmp.getPixel(x, y);
                if (Color.alpha(color) >= 50) {
                    sumR += Color.red(color);
                    sumG += Color.green(color);
                    sumB += Color.blue(color);
                    count++;
                }
            }
        }
        if (count == 0) {
            return "#000000";
        }
        int avgR = (int) (sumR / count);
        int avgG = (int) (sumG / count);
        int avgB = (int) (sumB / count);
        // Luma weights each channel by how bright it looks, using the common 0.299, 0.587, 0.114
        // weights.
        double luma = (avgR * 0.299d) + (avgG * 0.587d) + (avgB * 0.114d);
        int bestBgCol = luma > 150.0d ? 30 : 245;
        return toHex(Color.rgb(bestBgCol, bestBgCol, bestBgCol));
    }

    /**
     * Writes the colour as #RRGGBB; alpha is dropped.
     */
    private static String toHex(int color) {
        return String.format("#%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Treats the name itself as the expression, with no data source or row, so row placeholders
     * are not filled.
     */
    private static Bitmap handleImageFnHandler(String resourceName) {
        return handleImageFnHandler(null, null, null, resourceName);
    }

    /**
     * Only text that starts with "Fn(" and ends with ")" after trimming is evaluated; other names
     * return null so callers fall through to file lookups. An exception also returns null.
     */
    private static Bitmap handleImageFnHandler(String dsId, List<String> ridRowData, String resourceName, String imageFunctionExpr) {
        if (imageFunctionExpr == null) {
            return null;
        }
        String trimmed = imageFunctionExpr.trim();
        if (!trimmed.startsWith("Fn(") || !trimmed.endsWith(")")) {
            return null;
        }
        try {
            return getDataFromImageFunction(dsId, ridRowData, resourceName, trimmed);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap handleImageFn(String resourceName) {
        return handleImageFnHandler(resourceName);
    }

    /**
     * Creates a new one-pixel transparent bitmap and stores it as the shared placeholder. Callers
     * check tinyImage first so they reuse it. On failure the partly built bitmap is recycled and
     * null is returned.
     */
    public static Bitmap createTinyImage() {
        ByteArrayOutputStream baos = null;
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            canvas.drawRect(0.0f, 0.0f, 1.0f, 1.0f, paint);
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            tinyImage = bitmap;
            return bitmap;
        } catch (Exception e) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return null;
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decodes a data URI such as data:image/png;base64,<payload>, reading everything after the
     * first comma. Text with no comma, invalid base64 or bytes that do not decode as an image give
     * null.
     */
    private static Bitmap decodeBase64ToBitmap(String base64) {
        InputStream inputStream = null;
        if (base64 == null || !base64.contains(",")) {
            return null;
        }
        try {
            String pureBase64 = base64.substring(base64.indexOf(",") + 1);
            byte[] decodedBytes = Base64.decode(pureBase64, Base64.DEFAULT);
            inputStream = new ByteArrayInputStream(decodedBytes);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static Bitmap decodeBase64Bitmap(String base64) {
        return decodeBase64ToBitmap(base64);
    }

    /**
     * Records the access time before any check, then decodes the file without caching it. RGB_565
     * drops transparency. A null, empty or missing path, or a decode failure, gives null.
     */
    private static Bitmap loadBitmapFromFile(String path) {
        AccessCsvStore.getInstance().updateAccessTime(path);
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        options.inScaled = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[32768];
        Bitmap bitmap = null;
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 32768)) {
            bitmap = BitmapFactory.decodeStream(bis, null, options);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Returns mediaID's last path segment, so /a/b/m1 gives m1; with no slash it returns mediaID
     * itself, null included.
     */
    private static String getMediaIdToken() {
        if (mediaID != null && mediaID.contains("/")) {
            return mediaID.substring(mediaID.lastIndexOf("/") + 1);
        }
        return mediaID;
    }

    /**
     * Returns the live cache, so a change made by a caller changes what later lookups find.
     */
    public static Map getBitmapCache() {
        return bitmapCache;
    }

    public static Bitmap getTinyImage() {
        return tinyImage;
    }

    private static void debugMemoryManger() {
        Runtime rt = Runtime.getRuntime();
        long usedMemory = rt.totalMemory() - rt.freeMemory();
        long mbUtilized = usedMemory / 1024;
        if (previousUsedMemory >= 0) {
            long delta = usedMemory - previousUsedMemory;
            if (delta > 0 || delta < 0) {
                long mbDelta = delta / 1024;
            }
        }
        previousUsedMemory = usedMemory;
    }

    /**
     * Returns the bitmap of the asset already cached under the path when there is one, ignoring
     * the given asset. Otherwise it decodes the file, using RGB_565 when the
     * IMEDIA_FAST_IMAGE_LOADER property is "true" and ARGB_8888 when it is not. Decode failures
     * give null.
     */
    public static Bitmap loadBitmapOptimized(String path, LottieImageAsset asset) {
        AccessCsvStore.getInstance().updateAccessTime(path);
        if (bitmapCache.containsKey(path)) {
            LottieImageAsset existingImgLA = bitmapCache.get(path);
            return existingImgLA.getBitmap();
        }
        Bitmap bitmap = null;
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path), 32768)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            String lowENVColor = AppProperties.getProperty("IMEDIA_FAST_IMAGE_LOADER");
            if (lowENVColor != null && lowENVColor.equals("true")) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            } else {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            options.inDither = true;
            options.inScaled = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[32768];
            bitmap = BitmapFactory.decodeStream(bis, null, options);
            if (bitmap != null && asset != null) {
                // The asset is cached only when both it and the bitmap exist, so a call without an
                // asset decodes the file again the next time.
                asset.setBitmap(bitmap);
                bitmapCache.put(path, asset);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Once removed, the asset name resolves as written.
     */
    public static void removeImageMapping(String dataElement) {
        imageMapper.remove(dataElement);
    }

    /**
     * Later fetches of dataElement resolve fileName instead, which can be a file, a data URI, an
     * Fn expression or a T_ reference.
     */
    public static void addImageMapping(String dataElement, String fileName) {
        imageMapper.put(dataElement, fileName);
    }

    public static String getImageMapping(String dataElement) {
        return imageMapper.get(dataElement);
    }

    public static void clearImageMappings() {
        imageMapper.clear();
    }

    /**
     * Returns the live map shared with the fetch and text delegates.
     */
    public static Map getImageMapper() {
        return imageMapper;
    }

    /**
     * Returns a new ARGB bitmap with the image over a blurred, offset shadow. Each side is padded
     * by the largest of the shadow radius and the two offsets. With radius 10 and offsets 6 the
     * padding is 10, so a 100 by 100 image becomes 120 by 120. The original is not recycled.
     */
    public static Bitmap addShadowWithBlurEdges(Bitmap original, float blurRadius, float shadowRadius, float offsetX, float offsetY, int shadowColor) {
        int width = original.getWidth();
        int height = original.getHeight();
        int maxOffset = (int) Math.ceil(Math.max(shadowRadius, Math.max(Math.abs(offsetX), Math.abs(offsetY))));
        int finalWidth = width + (maxOffset * 2);
        int finalHeight = height + (maxOffset * 2);
        Bitmap bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = SHADOW_PAINT_POOL.get();
        paint.setColor(shadowColor);
        paint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
        int[] offset = new int[2];
        // extractAlpha applies the blur and fills offset with where the mask starts relative to
        // the image.
        Bitmap shadow = original.extractAlpha(paint, offset);
        // The extracted shadow is blurred already and starts offset[] away from the image.
        paint.setMaskFilter(null);
        // The alpha mask is drawn in the paint's colour, which gives the shadow its tint.
        canvas.drawBitmap(shadow, offsetX + maxOffset + offset[0], offsetY + maxOffset + offset[1], paint);
        canvas.drawBitmap(original, maxOffset, maxOffset, null);
        shadow.recycle();
        return bitmap;
    }

    /**
     * Finds the major colour and then adjusts it in HSV by mode. BN pulls brightness into 0.35 to
     * 0.65 at the extremes and caps saturation at 0.55. FN raises brightness below 0.35 to 0.45,
     * caps it at 0.85 and boosts saturation by 1.25. NL<n> moves brightness n percent toward 1, so
     * NL50 turns 0.4 into 0.7. ND<n> moves it toward 0, so ND30 turns 0.4 into 0.28. Other modes
     * leave the colour unchanged.
     */
    private static int getMinimalMajorColor(Bitmap bitmap, int quantityPerc, String mode, String accuracy) {
        int baseColor = getMajorColorFromBitmap(bitmap, quantityPerc, accuracy);
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        if ("BN".equalsIgnoreCase(mode)) {
            if (hsv[2] < 0.25f) {
                hsv[2] = 0.35f;
            }
            if (hsv[2] > 0.75f) {
                hsv[2] = 0.65f;
            }
            hsv[1] = Math.min(0.55f, hsv[1]);
        } else if ("FN".equalsIgnoreCase(mode)) {
            if (hsv[2] < 0.35f) {
                hsv[2] = 0.45f;
            }
            if (hsv[2] > 0.85f) {
                hsv[2] = 0.85f;
            }
            hsv[1] = Math.min(1.0f, hsv[1] * 1.25f);
        } else if (mode != null && mode.matches("NL\\d+")) {
            int lv = Integer.parseInt(mode.substring(2));
            float targetLightness = 1.0f;
            float bright = hsv[2];
            hsv[2] = bright + ((lv / 100.0f) * (targetLightness - bright));
        } else if (mode != null && mode.matches("ND\\d+")) {
            int dv = Integer.parseInt(mode.substring(2));
            float targetDarkness = 0.0f;
            float bright = hsv[2];
            hsv[2] = bright + ((dv / 100.0f) * (targetDarkness - bright));
        }
        return Color.HSVToColor(hsv);
    }

    private static int getMajorColorFromBitmap(Bitmap original, int quantityPerc, String accuracy) {
        if (original == null || original.isRecycled()) {
            // Callers cannot tell a failed or empty sample from a white result.
            return Color.WHITE;
        }
        // The longer side is scaled to 100 with the aspect kept; 400 by 200 becomes 100 by 50.
        float aspectRatio = (float) original.getWidth() / original.getHeight();
        int resizedWidth = 100;
        int resizedHeight = 100;
        if (aspectRatio > 1.0f) {
            resizedHeight = Math.round(100.0f / aspectRatio);
        } else {
            resizedWidth = Math.round(100.0f * aspectRatio);
        }
        Bitmap resized = Bitmap.createScaledBitmap(original, resizedWidth, resizedHeight, false);
        if (resized == null) {
            return Color.WHITE;
        }
        int w = resized.getWidth();
        int h = resized.getHeight();
        int[] pixels = new int[w * h];
        resized.getPixels(pixels, 0, w, 0, 0, w, h);
        // Only the central area is sampled; a 20% border on each side is skipped
        int startX = (int) (w * 0.2f);
        // For 100 by 50 this samples x from 20 to 79 and y from 10 to 39.
        int startY = (int) (h * 0.2f);
        int endX = w - startX;
        int endY = h - startY;
        HashMap<Integer, Integer> colorFreq = new HashMap<>(4096);
        for (int y = startY; y < endY; y++) {
            int row = y * w;
            for (int x = startX; x < endX; x++) {
                int color = pixels[row + x];
                int red = (color >> 16) & 255;
                int green = (color >> 8) & 255;
                int blue = color & 255;
                int alpha = (color >> 24) & 255;
                // Skips faint pixels, near-black pixels (every channel below 20) and near-white
                // pixels (every channel above 230).
                if (alpha >= 50 && (red >= 20 || green >= 20 || blue >= 20) && (red <= 230 || green <= 230 || blue <= 230)) {
                    // Together with the shift below, the key is the colour with the low three bits
                    // of each channel cleared and alpha zero, so (205,100,47) counts toward
                    // (200,96,40).
                    int bucketed = ((red >> 3) << 16) | ((green >> 3) << 8) | (blue >> 3);
                    CollectionHelpers.mergeCounts(colorFreq, bucketed << 3, 1, new com.meldetro.react.service.IntSumFunction());
                }
            }
        }
        int dominantColor = Color.WHITE;
        if (!colorFreq.isEmpty()) {
            List<Map.Entry<Integer, Integer>> sorted = new ArrayList<>(colorFreq.entrySet());
            // Sorted by ascending count, so higher percentiles pick more frequent colours. With 40
            // buckets, 75 picks index 30 and 100 is clamped to the most frequent.
            sorted.sort(Comparator.comparingInt(new com.meldetro.react.service.EntryValueToInt()));
            int idx = (int) ((quantityPerc / 100.0f) * sorted.size());
            if (idx >= sorted.size()) {
                idx = sorted.size() - 1;
            }
            // The key carries no alpha, and getMinimalMajorColor makes it opaque when it converts
            // back from HSV.
            dominantColor = sorted.get(idx).getKey();
        }
        resized.recycle();
        return dominantColor;
    }

    /**
     * Paints the colour wherever the original has alpha and keeps that alpha (SRC_IN), so
     * transparent areas stay transparent. An invalid colour string throws.
     */
    public static Bitmap fastRecolor(Bitmap original, String bgHex) {
        Bitmap bitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        int color = Color.parseColor(bgHex);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(original, 0.0f, 0.0f, paint);
        return bitmap;
    }

    /**
     * Gives the count of a colour-frequency entry as the sort key.
     */
    private static class EntryValueToInt implements ToIntFunction<Map.Entry<Integer, Integer>> {
        private EntryValueToInt() {
        }

        @Override
        public int applyAsInt(Map.Entry<Integer, Integer> value) {
            return value.getValue();
        }
    }

    /**
     * For T_D3_N12_A_B and slot A it returns [D3, column value, A, B]. The column value is read
     * from the row's SRC_COLNO column. If that is blank it falls back to imageMapper under
     * SRC_COLNO, and row placeholders are then filled in. When the row is missing the value is
     * empty.
     */
    private static String[] getRowAndColumnInfoFromTranslatedFile(String input, String SRC_COLNO) {
        if (input != null && input.startsWith("T_")) {
            Matcher matcher = T_PATTERN.matcher(input);
            if (!matcher.matches()) {
                // A "T_" name that does not match the pattern gives an empty array, the same as a
                // name without the prefix.
                return new String[0];
            }
            String dsId = matcher.group(1);
            // Digits are read as a sequential key, and N<index>, as invokeDataSourceImageCache
            // fills it, as a row index.
            String RID = matcher.group(2);
            String extras = matcher.group(3);
            String[] extraParts = extras.split("_");
            String AID_DSID = getMediaIdToken() + "_" + dsId;
            List<String> rowData = getDataRowByCriteria(AID_DSID, RID);
            String columnName = "";
            if (rowData != null && !rowData.isEmpty()) {
                String actualColumnName = CsvUtilsManager.getColumnValue(AID_DSID, rowData, SRC_COLNO);
                if (actualColumnName == null || actualColumnName.trim().isEmpty()) {
                    actualColumnName = imageMapper.get(SRC_COLNO);
                }
                if (actualColumnName != null && !actualColumnName.trim().isEmpty()) {
                    columnName = CsvUtilsManager.resolvePlaceholders(AID_DSID, rowData, actualColumnName);
                }
            }
            String[] result = new String[extraParts.length + 2];
            result[0] = dsId;
            result[1] = columnName;
            System.arraycopy(extraParts, 0, result, 2, extraParts.length);
            return result;
        }
        return new String[0];
    }

    /**
     * Reads "N<digits>" as a row index and anything else as a sequential key, so N12 reads row 12
     * and 12 is a sequential key. A null or empty id gives null.
     */
    public static List<String> getDataRowByCriteria(String DSFolderId, String ridData) {
        try {
            if (ridData != null) {
                if (!ridData.isEmpty()) {
                    if (ridData.startsWith("N")) {
                        String recordNumberStr = ridData.substring(1);
                        int recordNumber = Integer.parseInt(recordNumberStr);
                        return CsvUtilsManager.getRowDataByRowIndex(DSFolderId, recordNumber);
                    }
                    return CsvUtilsManager.getNextSequentialRow(DSFolderId, ridData);
                }
            }
            return null;
        } catch (NumberFormatException e) {
            // An "N" without a valid number after it, such as Nabc, falls back to a sequential
            // lookup of the whole string.
            return CsvUtilsManager.getNextSequentialRow(DSFolderId, ridData);
        }
    }

    /**
     * Adds two counts when a colour bucket is seen again.
     */
    private static class IntSumFunction implements BinaryOperator<Integer> {
        private IntSumFunction() {
        }

        @Override
        public Integer apply(Integer a, Integer b) {
            return a + b;
        }
    }

    /**
     * Picks the format from the extension: .jpg and .jpeg give JPEG, .webp gives lossless WebP,
     * and anything else, ".img" included, gives PNG, which ignores quality. Missing parent folders
     * are created. A null argument or an exception gives false.
     */
    public static boolean saveBitmapToFileAutoFormat(Bitmap bitmap, File outputFile, int quality) {
        if (bitmap == null || outputFile == null) {
            return false;
        }
        String fileName = outputFile.getName().toLowerCase();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            format = Bitmap.CompressFormat.JPEG;
        } else if (fileName.endsWith(".webp")) {
            format = Bitmap.CompressFormat.WEBP_LOSSLESS;
        }
        FileOutputStream outFileOutputStream = null;
        try {
            File parentDir = outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            outFileOutputStream = new FileOutputStream(outputFile);
            bitmap.compress(format, quality, outFileOutputStream);
            outFileOutputStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (outFileOutputStream != null) {
                try {
                    outFileOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Resolves each image the animation asks for. A null name gives the placeholder. A mapped name
     * replaces the asset's own name, and the result is then tried as inline data, an Fn
     * expression, a T_ reference, and finally a file in the media folder or its "images"
     * subfolder. Any exception gives the placeholder.
     */
    private static class IEventImageAssetDelegate implements ImageAssetDelegate {
        private IEventImageAssetDelegate() {
        }

        @Override
        public Bitmap fetchBitmap(LottieImageAsset asset) {
            String resourceName = asset != null ? asset.getFileName() : null;
            try {
                if (resourceName == null) {
                    if (LottieAssetManager.tinyImage == null) {
                        return LottieAssetManager.createTinyImage();
                    }
                    return LottieAssetManager.tinyImage;
                }
                String mappedFile = LottieAssetManager.imageMapper.get(resourceName);
                if (mappedFile != null) {
                    resourceName = mappedFile;
                }
                // The prefix check ignores case, so DATA:IMAGE/ also counts as inline data.
                if (resourceName.regionMatches(true, 0, "data:image/", 0, 11)) {
                    return LottieAssetManager.decodeBase64Bitmap(resourceName);
                }
                Bitmap fn = LottieAssetManager.handleImageFn(resourceName);
                if (fn != null) {
                    return fn;
                }
                if (resourceName.startsWith("T_")) {
                    // The media folder is passed as the folder path, which turns on the
                    // media-folder step and the cache writes in processMediaLibraryImage.
                    return LottieAssetManager.processMediaLibraryImage(resourceName, null, LottieAssetManager.mediaID, asset);
                }
                File imageFile = new File(LottieAssetManager.mediaID, resourceName);
                if (!imageFile.exists()) {
                    imageFile = new File(LottieAssetManager.mediaID + File.separator + "images", resourceName);
                }
                // When neither file exists a null path is passed, which fails and leads to the
                // placeholder.
                Bitmap bitmap = LottieAssetManager.loadBitmapOptimized(imageFile.exists() ? imageFile.getAbsolutePath() : null, asset);
                if (bitmap == null) {
                    if (LottieAssetManager.tinyImage == null) {
                        return LottieAssetManager.createTinyImage();
                    }
                    return LottieAssetManager.tinyImage;
                }
                // A real bitmap is cached under the resolved name as well as its file path; the
                // placeholder is never cached.
                if (asset != null && bitmap != LottieAssetManager.tinyImage) {
                    LottieAssetManager.bitmapCache.put(resourceName, asset);
                }
                return bitmap;
            } catch (Exception e) {
                if (LottieAssetManager.tinyImage != null) {
                    return LottieAssetManager.tinyImage;
                }
                return LottieAssetManager.createTinyImage();
            }
        }
    }
}
