/*
 * Shows today's temperature and icon plus icons, max-min temperatures and dates for four following
 * days. The data is a daily forecast fetched for a latitude and longitude through the app's Volley
 * request queue. getWeatherData stores the coordinates, cancels any pending weather request and
 * queues a new one. The new request's response handler fills the views in list order, and tapping
 * the view repeats the fetch for the stored coordinates. Icons are matched by their first two
 * characters against ic_string, and the matching index selects the drawable in ic_res.
 */
package com.dalvoza.bubutrip.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalvoza.bubutrip.R;
import com.dalvoza.bubutrip.utils.ApiHelper;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherView extends LinearLayout {

    /**
     * Every forecast request carries this tag, so they can all be cancelled together.
     */
    private static final String TAG_WEATHER = "weather";
    private TextView tv_today_temp;
    private ImageView iv_today;
    private String TAG;
    /**
     * These are the last requested coordinates. Both are 0.0 until getWeatherData runs, so a tap
     * before that fetches for 0,0.
     */
    private double lat, lng;
    /**
     * ic_string and ic_res are parallel arrays, with index i of one pairing with index i of the
     * other. Both must keep the same length and order.
     */
    private String[] ic_string = {"01", "02", "03", "04", "09", "10", "11", "13", "50"};
    private int[] ic_res = {R.drawable.weather_clearsky, R.drawable.weather_fewclonds, R.drawable.weather_scattered_clouds, R.drawable.weather_broken_clouds, R.drawable.weather_shower_rain, R.drawable.weather_rain, R.drawable.weather_thunderstorm, R.drawable.weather_snow, R.drawable.weather_mist};
    /**
     * There are four slots each for day icon, temperature and date, and forecast entries 1 to 4
     * fill slots 0 to 3.
     */
    private int[] iv_res = {R.id.imageView_weather_day1, R.id.imageView_weather_day2, R.id.imageView_weather_day3, R.id.imageView_weather_day4};
    private int[] tv_res_temp = {R.id.textView_weather_day1_temp, R.id.textView_weather_day2_temp, R.id.textView_weather_day3_temp, R.id.textView_weather_day4_temp};
    private int[] tv_res_date = {R.id.textView_weather_day1_date, R.id.textView_weather_day2_date, R.id.textView_weather_day3_date, R.id.textView_weather_day4_date};
    private View rootview;

    public WeatherView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public WeatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        TAG = getClass().getSimpleName();
        // An Activity context is required, and after inflation rootview is this view itself.
        rootview = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.view_weather, this);
        tv_today_temp = (TextView) rootview.findViewById(R.id.textView_weather_today);
        iv_today = (ImageView) rootview.findViewById(R.id.imageView_weather_today);
        rootview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getWeatherData(lat, lng);
            }
        });
    }

    public void stopGetWeather() {
        // This cancels any queued or in-flight weather request; the views keep whatever they last
        // showed.
        if (ApiHelper.getInstance(getContext().getApplicationContext()) != null) {
            ApiHelper.getInstance(getContext().getApplicationContext()).getRequestQueue().cancelAll(TAG_WEATHER);
        }
    }

    public void getWeatherData(double latitude, double longitude) {
        lat = latitude;
        lng = longitude;
        if (ApiHelper.getInstance(getContext().getApplicationContext()) != null) {
            // Cancelling first means a slower, older response cannot overwrite the views after a
            // newer request.
            ApiHelper.getInstance(getContext().getApplicationContext()).getRequestQueue().cancelAll(TAG_WEATHER);
        }
        // cnt=5 asks for five days: entry 0 fills today and entries 1 to 4 fill the four slots.
        // units=metric requests Celsius.
        String url = "http://api.openweathermap.org/data/2.5/forecast/daily?cnt=5&mode=json&units=metric&lat=" + latitude + "&lon=" + longitude + "&APPID=YOUR_OPENWEATHERMAP_APP_ID";
        // Request a json response from the provided URL.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray list = response.getJSONArray("list");
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject info = list.getJSONObject(i);
                                // Only the first two characters of the first weather entry's icon
                                // are kept for matching against ic_string.
                                String ic = info.getJSONArray("weather").getJSONObject(0).getString("icon").substring(0, 2);
                                if (i == 0) {
                                    // getInt drops the fraction, so a day temperature of 21.7
                                    // shows as "21".
                                    int temp_today = info.getJSONObject("temp").getInt("day");
                                    setTodayImage(ic);
                                    setTodayTemp("" + temp_today);
                                } else {
                                    long time = info.getLong("dt");
                                    int temp_max = info.getJSONObject("temp").getInt("max");
                                    int temp_min = info.getJSONObject("temp").getInt("min");

                                    setDayImage(i - 1, ic);
                                    // The range is shown as max then min, so 25 and 18 give
                                    // "25-18".
                                    setDayTemp(i - 1, temp_max + "-" + temp_min);

                                    GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("US/Central"));
                                    // dt is in seconds and is multiplied by 1000 for milliseconds.
                                    // The date is then formatted as MM/dd in US/Central time.
                                    calendar.setTimeInMillis(time * 1000);
                                    setDayDate(i - 1, sdf.format(calendar.getTime()));
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error ends the loop. Days already filled keep their new
                            // values, and later slots keep their old ones.
                            Log.e(TAG, "JSONException:" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors are only logged, and the views keep their previous
                        // content.
                        Log.e(TAG, "VolleyError:" + error.getMessage());
                    }
                });
        // Add the request to the RequestQueue.
        jsObjRequest.setTag(TAG_WEATHER);
        ApiHelper.getInstance(getContext().getApplicationContext()).addToRequestQueue(jsObjRequest);
    }

    public void setTodayImage(String type) {
        // This is a linear search; if no code matches, the current image is left unchanged.
        for (int i = 0; i < ic_string.length; i++) {
            if (ic_string[i].equalsIgnoreCase(type)) {
                iv_today.setImageResource(ic_res[i]);
                break;
            }
        }
    }

    public void setTodayTemp(String temp) {
        tv_today_temp.setText(temp);
    }

    /**
     * index must be 0 to 3 to fit iv_res. A type with no match leaves that slot's image unchanged.
     */
    public void setDayImage(int index, String type) {
        for (int i = 0; i < ic_string.length; i++) {
            if (ic_string[i].equalsIgnoreCase(type)) {
                ((ImageView) rootview.findViewById(iv_res[index])).setImageResource(ic_res[i]);
                break;
            }
        }
    }

    public void setDayTemp(int index, String temp) {
        ((TextView) rootview.findViewById(tv_res_temp[index])).setText(temp);
    }

    public void setDayDate(int index, String date) {
        ((TextView) rootview.findViewById(tv_res_date[index])).setText(date);
    }
}
