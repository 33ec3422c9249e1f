package com.velralio.contacts.data.api;

import com.velralio.profile.data.models.User;

import io.reactivex.Flowable;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * An interface that defines the contacts APIs.
 */
public interface ContactsAPIService {

    /**
     * Returns all the contacts for this user.
     */
    @GET("contact")
    Flowable<List<User>> getContacts();



    /**
     * Same endpoint as getContacts, returned as a Retrofit Call instead of a stream.
     */
    @GET("contact")
    Call<List<User>> getContactsOld();

    /**
     * start is an offset into the results and count is the page size; AllContactsFragment pages by
     * 15.
     */
    @GET("user/v2/search/{query}/{start}/{count}")
    Flowable<List<User>> searchUser(@Path("query") String query, @Path("start") Integer start, @Path("count") Integer count);


    /**
     * Adds the new contact to the list of contacts for current user.<br>
     * Returns the added contact.
     */
    @POST("user/follows/{id}")
    Flowable<User> addContact(@Path("id") Long contactId);


    /**
     * Removes the contact from current users' list of contacts.
     */
    @DELETE("user/follows/{id}")
    Flowable<Response<Void>> removeContact(@Path("id") long contactId);
}
