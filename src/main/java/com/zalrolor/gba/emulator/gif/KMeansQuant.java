/*
 * Reduces a grid of ARGB colors to at most k palette colors while reserving a set of fixed colors
 * that must appear unchanged. quantize counts each distinct color, handles the trivial cases, then
 * clusters only the non-fixed colors. Clustering seeds centers with weighted random picks
 * (generateCenter), refines them with assign-and-average passes (iteration), then takes one real
 * member color per cluster (generatePalette). The fixed colors and these representatives are
 * merged into the final palette, and each distinct input color is mapped to its nearest entry. A
 * CenterBean carries the shared arrays between these steps, and setFixedColors must be called
 * before quantize for its colors to be honoured.
 */
package com.zalrolor.gba.emulator.gif;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * K-means clustering based color quantization implementation.
 * */
public class KMeansQuant {

    /**
     * The budget includes the fixed colors: k-means only gets k minus the number of fixed colors,
     * so the final palette never exceeds k entries.
     */
    private final int k; // 目標調色板大小
    /**
     * Caps the assign-and-average passes; iteration can stop sooner when no assignment changes or
     * no center moves by 0.5 or more.
     */
    private final int maxIter= 50; // k-means 最大迭代次數
    /**
     * Unseeded, so seeding and empty-cluster reseeding can give a different palette for the same
     * image on each call.
     */
    private final Random rnd = new Random(); //隨機數生成器
    /**
     * Insertion order decides which fixed colors survive when there are more of them than k; the
     * set also drops duplicates.
     */
    private final LinkedHashSet<Integer> fixedSet = new LinkedHashSet<>(); // 必須保留的顏色集

    /**
     * 構造函數。
     * @param k 目標顏色數量
     */
    public KMeansQuant(int k) {
        this.k = k;
    }

    /**
     * 設置必須保留的顏色集。
     * @param fixed 必須保留的顏色（ARGB int 形式）
     */
    public void setFixedColors(int... fixed) {
        // Each call replaces the previous fixed set rather than adding to it.
        fixedSet.clear();
        if (fixed != null) {
            for (int c : fixed) {
                // Alpha is forced to 0xFF, so for example 0x0000FF00 is stored as 0xFF00FF00 and
                // compares equal to an opaque pixel of the same RGB.
                fixedSet.add(0xFF000000 | (c & 0x00FFFFFF));
            }
        }
    }

    /**
     * 對圖像進行量化，保留必須顏色。
     * @param oImg 原始圖像的 ARGB 數組
     * @return 量化後的圖像 ARGB 數組
     */
    public int[][] quantize(int[][] oImg) {
        // Treats the input as w arrays of h entries each; oImg must have at least one row, and
        // every row is assumed to be h long.
        int w = oImg.length;
        int h = oImg[0].length;
        LinkedHashMap<Integer, Integer> cls = generateCountMap(oImg);// 統計圖像中各顏色的數量
        int N = cls.size();
        // Only reachable when the rows are empty, giving an all-zero result of the same shape.
        if (N == 0) {
            return new int[w][h];
        }
        // Shortcut copies the image unchanged when it already fits in k colors, but only if no
        // fixed color needs a reserved palette slot.
        if (N <= k && fixedSet.isEmpty()) {// 如果顏色數量不超過目標數量且沒有固定顏色，直接返回原圖像
            int[][] res = new int[w][h];
            for (int i = 0; i < w; i++) System.arraycopy(oImg[i], 0, res[i], 0, h);
            return res;
        }
        int[] cls_data = new int[N];
        int[] cls_weight = new int[N];
        generateColorsWeight(cls, cls_data, cls_weight); // 統計每個顏色的權重

        // 處理必須保留的顏色
        List<Integer> fixedList = new ArrayList<>(Math.min(fixedSet.size(), k));
        // Fixed colors are taken in insertion order and cut off at k.
        for (int fc : fixedSet) {
            if (fixedList.size() >= k) break;
            fixedList.add(0xFF000000 | (fc & 0x00FFFFFF));
        }
        int fSize = fixedList.size();
        // With the budget used up by fixed colors, no clustering runs; every image color is mapped
        // to its nearest fixed color.
        if (fSize >= k) {
            // 必須色數量已足夠或超過目標顏色數量，此時僅用必須色作為調色板
            int[] palette = new int[k];
            for (int i = 0; i < k; i++) palette[i] = fixedList.get(i);
            Map<Integer, Integer> map = mapToNearestPalette(cls_data, palette);
            int[][] res = new int[w][h];
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    int c = oImg[i][j];
                    Integer mapped = map.get(c);
                    res[i][j] = (mapped != null) ? mapped : c;
                }
            }
            return res;
        }

        // 將非固定顏色的索引加入列表
        List<Integer> flexIdx = new ArrayList<>();
        // Matching uses the raw image value, so only pixels already opaque and equal to a fixed
        // color are excluded; a translucent pixel of the same RGB stays flexible.
        for (int i = 0; i < N; i++) {
            if (!fixedSet.contains(cls_data[i])) flexIdx.add(i);
        }

        int flexCount = flexIdx.size();

        // For example k = 255 with one fixed color gives 254 clusters for 1000 flexible colors,
        // but only 10 for 10 flexible colors.
        int kRemain = Math.min(k - fSize, flexCount); // 需要由 k-means 聚類選出的顏色數量

        // The else branch covers an image whose every color is exactly one of the fixed colors.
        if (flexCount > 0) {
            // 建立 K-means 輸入數據 (僅非固定顏色)
            int[] cls_flex = new int[flexCount];
            int[] weight_flex = new int[flexCount];
            for (int i = 0; i < flexCount; i++) {
                int oldIdx = flexIdx.get(i);
                cls_flex[i] = cls_data[oldIdx];
                weight_flex[i] = cls_weight[oldIdx];
            }
            CenterBean cb = generateCenter(flexCount, cls_flex, weight_flex, kRemain);
            int[] assign = iteration(cb); // 執行 k-means 迭代
            int[] kMeansPal = generatePalette(cb, assign); // 取得 k-means 結果中每個簇的代表色
            //合併 Palette
            int totalPalSize = fSize + kMeansPal.length;
            int[] finalPalette = new int[totalPalSize];
            for (int i = 0; i < fSize; i++) finalPalette[i] = fixedList.get(i);
            System.arraycopy(kMeansPal, 0, finalPalette, fSize, kMeansPal.length);
            // Final lookup is by nearest palette entry, not by cluster assignment, so a color may
            // land on a fixed color or another cluster's representative if that is closer.
            Map<Integer, Integer> map = mapToNearestPalette(cls_data, finalPalette); //最終映射：將原始圖像映射到最終調色板

            // 生成結果圖像
            int[][] res = new int[w][h];
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    int c = oImg[i][j];
                    Integer mapped = map.get(c);
                    res[i][j] = (mapped != null) ? mapped : c;
                }
            }
            return res;
        } else {
            // 沒有非固定顏色，調色板就是固定色
            int[] palette = new int[fSize];
            for (int i = 0; i < fSize; i++) palette[i] = fixedList.get(i);

            Map<Integer, Integer> map = mapToNearestPalette(cls_data, palette);
            int[][] res = new int[w][h];
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    int c = oImg[i][j];
                    Integer mapped = map.get(c);
                    res[i][j] = (mapped != null) ? mapped : c;
                }
            }
            return res;
        }
    }

    /**
     * 生成圖像中顏色及其數量的映射。
     * @param oImg 原始圖像的 ARGB 數組
     * @return 顏色及其數量的映射
     */
    private LinkedHashMap<Integer, Integer> generateCountMap(int[][] oImg) {
        // Linked order keeps colors in first-seen scan order, which fixes the index order of
        // cls_data and cls_weight.
        LinkedHashMap<Integer, Integer> cls = new LinkedHashMap<>();
        int h = oImg[0].length;
        for (int[] x : oImg) {
            for (int i = 0; i < h; i++) {
                int c = x[i];
                Integer v = cls.get(c)==null?0:cls.get(c);
                cls.put(c, v + 1);
            }
        }
        return cls;
    }

    /**
     * 生成顏色及其權重的數組。
     * @param cls 顏色及其數量的映射
     * @param cls_data 顏色數據數組
     * @param cls_weight 顏色權重數組
     */
    private void generateColorsWeight(LinkedHashMap<Integer, Integer> cls, int[] cls_data, int[] cls_weight) {
        // The output arrays must already be sized to cls.size(); both are filled in the same entry
        // order so indexes stay paired.
        int idx = 0;
        for (Map.Entry<Integer, Integer> e : cls.entrySet()) {
            cls_data[idx] = e.getKey();
            cls_weight[idx] = e.getValue();
            idx++;
        }
    }

    /**
     * 生成顏色中心數據結構。
     * @param N 顏色數量
     * @param cls 顏色數據數組
     * @param weight 顏色權重數組
     * @param kTarget K-means 聚類的目標顏色數量
     * @return 顏色中心數據結構
     */
    private CenterBean generateCenter(int N, int[] cls, int[] weight, int kTarget) {
        // Channels are split once so the distance loops avoid repeated shifting.
        int[] cr = new int[N];
        int[] cg = new int[N];
        int[] cb = new int[N];
        for (int i = 0; i < N; i++) {
            cr[i] = (cls[i] >> 16) & 0xFF;
            cg[i] = (cls[i] >> 8) & 0xFF;
            cb[i] = (cls[i]) & 0xFF;
        }
        // kk never exceeds the number of input colors.
        int kk = Math.min(kTarget, N);
        double[] centR = new double[kk];
        double[] centG = new double[kk];
        double[] centB = new double[kk];
        // The first center is a uniformly random color, ignoring weights.
        int firstIdx = rnd.nextInt(N); // 初始化中心
        centR[0] = cr[firstIdx];
        centG[0] = cg[firstIdx];
        centB[0] = cb[firstIdx];
        double[] distColors = new double[N]; //選擇其餘中心
        for (int c = 1; c < kk; c++) {
            double sum = 0;
            for (int i = 0; i < N; i++) {
                double minD = Double.MAX_VALUE;
                for (int cc = 0; cc < c; cc++) { //計算距離值
                    double dr = cr[i] - centR[cc];
                    double dg = cg[i] - centG[cc];
                    double db = cb[i] - centB[cc];
                    double d = dr * dr + dg * dg + db * db;
                    if (d < minD) minD = d;
                }
                // Score is squared distance to the nearest chosen center times pixel count; a
                // color 10 units away with 3 pixels scores 300, and colors already chosen score 0.
                distColors[i] = minD * weight[i];
                sum += distColors[i];
            }
            // Roulette pick: r lies in [0, sum), and the first color whose running total reaches r
            // is chosen, so higher scores win more often.
            double r = rnd.nextDouble() * sum; //加權輪盤賭選擇
            double cum = 0;
            int selIdx = -1;
            for (int i = 0; i < N; i++) { //累積加權距離，直到大於等於隨機值 r
                cum += distColors[i];
                if (cum >= r) {
                    selIdx = i;
                    break;
                }
            }
            // Fallback for when rounding leaves the running total just below r.
            if (selIdx == -1) selIdx = rnd.nextInt(N);
            centR[c] = cr[selIdx];
            centG[c] = cg[selIdx];
            centB[c] = cb[selIdx];
        }
        // The center arrays are shared, not copied, so iteration updates them in place and
        // generatePalette later reads the final values.
        CenterBean centerBean = new CenterBean();
        centerBean.m = N;
        centerBean.kk = kk;
        centerBean.colors = cls;
        centerBean.weight = weight;
        centerBean.cr = cr;
        centerBean.cg = cg;
        centerBean.cb = cb;
        centerBean.centR = centR;
        centerBean.centG = centG;
        centerBean.centB = centB;
        return centerBean;
    }

    /**
     * 執行 K-means 迭代。
     * @param cb 顏色中心數據結構
     * @return 每個顏色的分配索引
     */
    private int[] iteration(CenterBean cb) {
        int N = cb.m;
        int kk = cb.kk;
        int[] weight = cb.weight;
        int[] cr = cb.cr;
        int[] cg = cb.cg;
        int[] cb_arr = cb.cb;
        double[] centR = cb.centR;
        double[] centG = cb.centG;
        double[] centB = cb.centB;

        int[] assign = new int[N];
        // Starting at -1 makes the first pass always count as changed.
        Arrays.fill(assign, -1);

        double[] oldR = new double[kk];
        double[] oldG = new double[kk];
        double[] oldB = new double[kk];

        boolean changed = true;
        int iter = 0;
        while (changed && iter < maxIter) {
            changed = false;
            iter++;
            // Assignment step: each color goes to the nearest center by squared RGB distance, with
            // ties going to the lower center index.
            for (int i = 0; i < N; i++) {
                double minD = Double.MAX_VALUE;
                int best = 0;
                for (int c = 0; c < kk; c++) {
                    double dr = cr[i] - centR[c];
                    double dg = cg[i] - centG[c];
                    double db = cb_arr[i] - centB[c];
                    double d = dr * dr + dg * dg + db * db;
                    if (d < minD) {
                        minD = d;
                        best = c;
                    }
                }
                if (assign[i] != best) {
                    assign[i] = best;
                    changed = true;
                }
            }
            // Old centers are saved so the movement check after the update can measure the shift.
            System.arraycopy(centR, 0, oldR, 0, kk);
            System.arraycopy(centG, 0, oldG, 0, kk);
            System.arraycopy(centB, 0, oldB, 0, kk);
            double[] newR = new double[kk];
            double[] newG = new double[kk];
            double[] newB = new double[kk];
            int[] counts = new int[kk];
            // Update step: each center becomes the mean of its member colors weighted by pixel
            // count.
            for (int i = 0; i < N; i++) {
                int cl = assign[i];
                int w = weight[i];
                newR[cl] += cr[i] * (double) w;
                newG[cl] += cg[i] * (double) w;
                newB[cl] += cb_arr[i] * (double) w;
                counts[cl] += w;
            }

            for (int c = 0; c < kk; c++) {
                if (counts[c] > 0) {
                    centR[c] = newR[c] / counts[c];
                    centG[c] = newG[c] / counts[c];
                    centB[c] = newB[c] / counts[c];
                } else {
                    // An empty cluster is moved to a random input color so it can gain members on
                    // the next pass.
                    int idx = rnd.nextInt(N);
                    centR[c] = cr[idx];
                    centG[c] = cg[idx];
                    centB[c] = cb_arr[idx];
                }
            }

            double maxC = 0;
            for (int c = 0; c < kk; c++) {
                double dr = centR[c] - oldR[c];
                double dg = centG[c] - oldG[c];
                double db = centB[c] - oldB[c];
                double d = dr * dr + dg * dg + db * db;
                if (d > maxC) maxC = d;
            }
            // Compares squared movement with 0.25, so the loop ends once every center moved less
            // than 0.5 in RGB units.
            if (maxC < 0.5 * 0.5) break;
        }
        return assign;
    }

    /**
     * 生成 K-means 結果中的調色板。
     * @param cb 顏色中心數據結構
     * @param assign 每個顏色的分配索引
     * @return K-means 結果中的調色板
     */
    private int[] generatePalette(CenterBean cb, int[] assign) {
        int N = cb.m;
        int kk = cb.kk;
        int[] colors = cb.colors;
        int[] cr = cb.cr;
        int[] cg = cb.cg;
        int[] cb_arr = cb.cb;
        double[] centR = cb.centR;
        double[] centG = cb.centG;
        double[] centB = cb.centB;

        // Each palette entry is the real member color closest to its center, not the mean itself,
        // so the palette holds only colors present in the input.
        int[] newColors = new int[kk];
        for (int i = 0; i < kk; i++) {
            int bestIdx = -1;
            double minD = Double.MAX_VALUE;
            for (int j = 0; j < N; j++) {
                if (assign[j] == i) {
                    double dr = cr[j] - centR[i];
                    double dg = cg[j] - centG[i];
                    double db = cb_arr[j] - centB[i];
                    double d = dr * dr + dg * dg + db * db;
                    if (d < minD) {
                        minD = d;
                        bestIdx = j;
                    }
                }
            }
            // A cluster left empty, for instance one reseeded on the last pass, falls back to the
            // first input color.
            if (bestIdx == -1) newColors[i] = colors[0];
            else newColors[i] = 0xFF000000 | (colors[bestIdx] & 0x00FFFFFF);
        }
        return newColors;
    }

    private Map<Integer, Integer> mappingPalette(int[] palette, int[] cls_data, int[] assign) {
        Map<Integer, Integer> map = new HashMap<>();
        int idx = 0;
        for (int c : cls_data) {
            int ci = assign[idx++];
            int newC = palette[ci];
            map.put(c, newC);
        }
        return map;
    }

    /**
     * Keys are the raw input colors while distances use their opaque form, so alpha is ignored
     * when matching; an exact match stops the scan early.
     */
    private Map<Integer, Integer> mapToNearestPalette(int[] cls_data, int[] finalPalette) {
        Map<Integer, Integer> map = new HashMap<>(cls_data.length * 2);
        for (int c : cls_data) {
            int c_opaque = 0xFF000000 | (c & 0x00FFFFFF);
            double minD = Double.MAX_VALUE;
            // Stays the color itself only if the palette is empty.
            int bestC = c_opaque;

            //找到調色板中距離最近的顏色
            for (int p : finalPalette) {
                if (p == c_opaque) { //顏色一致則直接使用
                    bestC = p;
                    break;
                }
                int dr = ((c_opaque >> 16) & 0xFF) - ((p >> 16) & 0xFF);
                int dg = ((c_opaque >> 8) & 0xFF) - ((p >> 8) & 0xFF);
                int db = (c_opaque & 0xFF) - (p & 0xFF);
                double d = dr * dr + dg * dg + db * db;
                if (d < minD) {
                    minD = d;
                    bestC = p;
                }
            }
            map.put(c, bestC);
        }
        return map;
    }

    /**
     * m is the number of input colors, kk the number of centers; the int arrays are per input
     * color and the double arrays per center.
     */
    private static class CenterBean {
        int m;
        int kk;
        int[] colors;
        int[] weight;
        int[] cr, cg, cb;
        double[] centR, centG, centB;
    }
}
