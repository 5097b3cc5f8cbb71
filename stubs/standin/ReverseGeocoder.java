/*
 * Stand-in for the geocoding server (a server that can't be had here), used by the tests and the
 * start only: a Robolectric shadow of Geocoder that answers getFromLocation from the small place
 * table below, nearest places first. As the servers do, an address in Japan comes as one line; the
 * others come as country, region and street lines.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ReverseGeocoder {
	/** lat, lng, country code, country, province, city, district, street, number, postcode, feature */
	static final String[][] PLACES = {
		{"39.9087", "116.3975", "CN", "中国", "北京市", "北京市", "东城区", "东长安街", "1号", "100006", "天安门"},
		{"39.9990", "116.3266", "CN", "中国", "北京市", "北京市", "海淀区", "颐和园路", "5号", "100871", "北京大学"},
		{"31.2397", "121.4998", "CN", "中国", "上海市", "上海市", "浦东新区", "世纪大道", "1号", "200120", "东方明珠"},
		{"31.2304", "121.4737", "CN", "中国", "上海市", "上海市", "黄浦区", "人民大道", "200号", "200003", "人民广场"},
		{"23.1291", "113.2644", "CN", "中国", "广东省", "广州市", "越秀区", "中山五路", "219号", "510030", "北京路"},
		{"22.5431", "114.0579", "CN", "中国", "广东省", "深圳市", "福田区", "深南大道", "6008号", "518034", "市民中心"},
		{"30.2741", "120.1551", "CN", "中国", "浙江省", "杭州市", "西湖区", "北山街", "2号", "310007", "西湖"},
		{"35.6812", "139.7671", "JP", "日本", "東京都", "千代田区", "丸の内", "丸の内一丁目", "9番1号", "100-0005", "東京駅"},
	};

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<String[]> places = new ArrayList<String[]>(Arrays.asList(PLACES));
		places.sort(Comparator.comparingDouble(p -> distance(latitude, longitude, p)));
		List<Address> found = new ArrayList<Address>();
		for (String[] p : places.subList(0, Math.min(maxResults, places.size()))) {
			Address a = new Address(Locale.getDefault());
			a.setLatitude(Double.parseDouble(p[0]));
			a.setLongitude(Double.parseDouble(p[1]));
			a.setCountryCode(p[2]);
			a.setCountryName(p[3]);
			a.setAdminArea(p[4]);
			a.setLocality(p[5]);
			a.setSubLocality(p[6]);
			a.setThoroughfare(p[7]);
			a.setSubThoroughfare(p[8]);
			a.setPostalCode(p[9]);
			a.setFeatureName(p[10]);
			if (p[2].equals("JP")) {
				a.setAddressLine(0, p[3] + p[4] + p[5] + p[6] + p[7] + p[8]);
			} else {
				a.setAddressLine(0, p[3]);
				a.setAddressLine(1, p[4] + p[5] + p[6]);
				a.setAddressLine(2, p[7] + p[8]);
			}
			found.add(a);
		}
		return found;
	}

	/** Great-circle distance in km. */
	private static double distance(double lat, double lng, String[] p) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(p[0]));
		double dLng = Math.toRadians(Double.parseDouble(p[1]) - lng);
		double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dLng);
		return 6371 * Math.acos(Math.max(-1, Math.min(1, c)));
	}
}
