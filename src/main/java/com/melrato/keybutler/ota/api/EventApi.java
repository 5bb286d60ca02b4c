/*
 * Wraps the server's event endpoints: listing unread events, fetching one by id or by path,
 * marking one as read with a PATCH, and posting a new one. Every call passes the token and the
 * expected success status to the inherited dumpResult. The response body is parsed only when that
 * returns SUCCESS. Server JSON becomes Event objects through EventInflater, which needs an Android
 * Context.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;

import com.google.gson.JsonArray;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.network.Https;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventApi extends Base {

	public static ResultWithData<Event[]> getAllUnreadEvents(String token, Context context) {
		String path  = "/api/event/?is_read=False";
		Https.SimpleHttpResponse response = get(path, token);

		Result result = dumpResult(response,	STATUS_200_SUCCESS);

		if (result == Result.SUCCESS) {
			// Each array element is turned back into a string, so the inflater receives one
			// event's JSON at a time; an empty array yields an empty Event[] rather than null.
			JsonArray json = com.melrato.keybutler.util.Json.toJsonArray( response.data);
			List<Event> events = new ArrayList<Event>() ;
			for( int i=0; i < json.size(); i++ ) {
				Event e = EventInflater.inflateFromServer( context, json.get(i).toString() );
				events.add(e);
			}

			return new ResultWithData<Event[]>(result, events.toArray(new Event[0]) );
		} else {
			// A 401 whose body says the user is inactive or deleted, or that the token is invalid,
			// is reported as BECOME_GHOST instead of the generic failure; the null checks cover a
			// request that produced no response or no body.
			if( response != null && response.statusCode == 401 && response.data != null) {
				if(response.data.contains("User inactive or deleted") || response.data.contains("Invalid token")) {
					return new ResultWithData<Event[]>(Result.BECOME_GHOST, null);
				}
			}
			return new ResultWithData<Event[]>(result, null);
		}
	}

	public static ResultWithData<Event> getEventById(String token, int id, Context context) {
		String path  = "/api/event/" + id + "/";
		// The id is wrapped in slashes, e.g. id 7 gives /api/event/7/, the same form
		// setEventAsRead patches.
		return  getEventByPath( token, path, context);
	}

	public static ResultWithData<Event> getEventByPath(String token, String path, Context context) {
		Https.SimpleHttpResponse response = get(path, token);

		Result result = dumpResult(response,	STATUS_200_SUCCESS);

		if (result == Result.SUCCESS) {
			Event e = EventInflater.inflateFromServer( context, response.data );

			return new ResultWithData<Event>(result, e);
		} else {
			return new ResultWithData<Event>(result, null);
		}
	}

	public static Result setEventAsRead(String token, int id) {
		// Only the is_read flag is sent, so the PATCH touches no other field of the event.
		Map<String, Boolean> param = new HashMap<String, Boolean>();
		param.put("is_read", true);

		String path  = "/api/event/" + id + "/";
		Https.SimpleHttpResponse response = patch(path, token, param);

		return dumpResult(response, STATUS_200_SUCCESS);
	}

	public static Result addEvent(String token, Event event) {
		String  path = "/api/event/";

		// The whole event is serialized to JSON, and only 201 Created counts as success.
		Https.SimpleHttpResponse response = post(path, token, com.melrato.keybutler.util.Json.toString(event));

		return dumpResult(response, 	STATUS_201_CREATED);
	}
}
