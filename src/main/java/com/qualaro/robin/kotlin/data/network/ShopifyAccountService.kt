/*
 * Runs customer-account operations against the Storefront GraphQL API: email/password login,
 * multipass login, registration, password reset and address deletion. Every call uses the shared
 * graph client from getOrCreateGraphClient, is enqueued, and reports back only through the
 * caller's success and error lambdas. Both login flows chain two requests: a mutation obtains a
 * customer access token, then a query reads the customer. From that customer a UserSession is
 * built, stored as the current user and announced to AddressService before the caller is told.
 * Registration does not build a session itself; after a clean create it runs the email/password
 * login.
 */
package com.qualaro.robin.kotlin.data.network

import app.core.model.UserSession
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.GraphResponse
import com.shopify.buy3.Storefront
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.address.AddressApi
import com.qualaro.robin.kotlin.address.AddressService
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as companion

class ShopifyAccountService {
    /**
     * Every member sits in the companion object, so callers use ShopifyAccountService.login(...)
     * and friends without an instance and nothing is kept between calls.
     */
    companion object {
        /**
         * Make a graph mutation call to shopify
         *
         * @param query the mutation to execute
         * @param onSuccess callback accepting a graph response
         * @param onError callback to return the error back to the caller
         */
        private fun mutate(query: Storefront.MutationQuery, onSuccess: (GraphResponse<Storefront.Mutation>) -> Unit, onError: (String) -> Unit) {
            // Only building and enqueueing the call is inside this try. If it throws, the trace is
            // printed and neither onSuccess nor onError is called.
            try {
                // A Success hands its whole GraphResponse to onSuccess, even one whose hasErrors
                // is true, so checking GraphQL-level errors is left to onSuccess. A Failure is
                // turned into its message string.
                companion.getOrCreateGraphClient().mutateGraph(query).enqueue { result ->
                    if (result is GraphCallResult.Success<Storefront.Mutation>) {
                        onSuccess(result.response)
                    } else if (result is GraphCallResult.Failure<Storefront.Mutation>) {
                        // The failure's message is asserted non-null with !! before being passed
                        // on.
                        onError(result.error.message!!)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Make a graph query call to shopify to retrieve data
         *
         * @param query [com.shopify.graphql.support.Query]
         * @param onSuccess callback accepting a graph response
         * @param onError callback to return the error back to the caller
         */
        private fun query(query: Storefront.QueryRootQuery, onSuccess: (GraphResponse<Storefront.QueryRoot>) -> Unit, onError: (String) -> Unit) {
            // Same shape as mutate, but for read queries: the try covers only enqueueing, and a
            // Success's response is forwarded unchecked.
            try {
                companion.getOrCreateGraphClient().queryGraph(query).enqueue { result ->
                    if (result is GraphCallResult.Success<Storefront.QueryRoot>) {
                        onSuccess(result.response)
                    } else if (result is GraphCallResult.Failure<Storefront.QueryRoot>) {
                        onError(result.error.message!!)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Calls mutateGraph directly rather than through mutate so it can inspect hasErrors and
         * customerUserErrors itself. onErrorReturn is also handed to the builder of the mutation.
         */
        fun deleteAddress(addressId: String, onSuccessString: (String) -> Unit, onErrorReturn: (Throwable) -> Unit) {
            val query = CustomerStorefront.deleteAddressMutation(addressId, onErrorReturn)
            companion.getOrCreateGraphClient().mutateGraph(query)
                    .enqueue { result ->
                        if (result is GraphCallResult.Success) {
                            try {
                                // GraphQL-level errors are reduced to a fixed "Delete Address
                                // Failed" message, and the server's detail is not forwarded.
                                if (result.response.hasErrors) {
                                    onErrorReturn.invoke(Throwable("Delete Address Failed"))
                                } else {
                                    val response = result.response
                                    // A null customerUserErrors is read as an empty list, so only
                                    // a non-empty list counts as a user error.
                                    val customerUserErrors = response.data!!.customerAddressDelete.customerUserErrors
                                            ?: listOf()
                                    if (customerUserErrors.isEmpty()) {
                                        val addressDeletedResponse = response.data!!.customerAddressDelete.deletedCustomerAddressId
                                        // On success the caller receives the ID string that
                                        // Shopify reports as deleted, not a response object.
                                        onSuccessString.invoke(addressDeletedResponse)
                                    } else {
                                        onErrorReturn.invoke(Throwable("Delete Address Failed"))
                                    }
                                }
                            } catch (e: Exception) {
                                // Reading the response can throw, for example through the !! on
                                // data. The exception is reported to the application's crash
                                // reporting and then forwarded as a new Throwable carrying only
                                // its message.
                                companion.reportException(e, true)
                                e.printStackTrace()
                                onErrorReturn.invoke(Throwable(e.message))
                            }
                        } else if (result is GraphCallResult.Failure) {
                            // A transport-level failure is forwarded with its message, which is
                            // asserted non-null.
                            onErrorReturn.invoke(Throwable(result.error.message!!))
                        }
                    }

        }

        /**
         * Execute a call to shopify to reset the customers shopify password.
         *
         * @param email customer's shopify email
         * @param onResetPasswordCallSuccess callback used to return a graph response on requesting
         * a shopify customer reset the account password
         * @param onResetPasswordCallFailure callback used to return an error string back to the caller
         */
        fun resetPassword(email: String,
                          onResetPasswordCallSuccess: ((GraphResponse<Storefront.Mutation>) -> Unit),
                          onResetPasswordCallFailure: ((String) -> Unit)) {
            // Unlike login, success here returns the raw mutation response, and every error
            // reaches the caller as a String rather than a Throwable.
            val query = CustomerStorefront.recoverPasswordMutation(email)
            companion.getOrCreateGraphClient().mutateGraph(query)
                    .enqueue { result ->
                        if (result is GraphCallResult.Success<Storefront.Mutation>) {
                            try {
                                if (result.response.hasErrors) {
                                    // Only the first GraphQL error is inspected.
                                    if (result.response.errors.isNotEmpty()) {
                                        val errMsg = result.response.errors[0].message()
                                        // The match is case-insensitive and by substring. A
                                        // matching error is passed on as the fixed rate-limit
                                        // sentence, and any other error becomes the token
                                        // "generic", which the caller has to recognise.
                                        if (errMsg.contains("Resetting password limit exceeded. Please try again later", true)) {
                                            onResetPasswordCallFailure.invoke("Resetting password limit exceeded. Please try again later")
                                        } else {
                                            onResetPasswordCallFailure.invoke("generic")
                                        }
                                    }
                                } else {
                                    val response = result.response
                                    // A null customerUserErrors list is treated as empty, so such
                                    // a response counts as success.
                                    val customerUserErrors = response.data!!.customerRecover.customerUserErrors
                                            ?: listOf()
                                    // When customerUserErrors is non-empty, the first error's message is reported.
                                    if (customerUserErrors.isEmpty()) {
                                        onResetPasswordCallSuccess.invoke(result.response)
                                    } else {
                                        onResetPasswordCallFailure.invoke(customerUserErrors[0].message)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Falls back to toString() when the exception has no message, so
                                // the callback always gets a non-null string.
                                onResetPasswordCallFailure.invoke(e.message ?: e.toString())
                            }
                        } else if (result is GraphCallResult.Failure) {
                            // Network or transport failures pass their message straight through,
                            // asserted non-null.
                            onResetPasswordCallFailure.invoke(result.error.message!!)
                        }
                    }
        }

        /**
         * Retrieve a customer shopify's access token. The access token allows the user to perform
         * logged in calls back to shopify on behalf of the user.
         *
         * @param email the user's registered shopify email
         * @param password the user's registered shopify password
         * @param onShopifyLoginSuccess callback granting permission to the calling party to perform
         * callbacks to to shopify on behalf of the authed users
         * @param onErrorReturn an error response back to the calling party
         */
        fun login(
                email: String,
                password: String,
                onShopifyLoginSuccess: (UserSession) -> Unit,
                onErrorReturn: (Throwable) -> Unit
        ) {
            // The access-token mutation is built from the plain credentials; the token is read
            // only after it comes back.
            val responseAccessTokenQuery = CustomerStorefront.createAccessTokenMutation(
                    email,
                    password)
            // Goes through the private mutate helper, so a response with GraphQL-level errors
            // still arrives in this success lambda and may fail at the !! below.
            ShopifyAccountService.mutate(
                    responseAccessTokenQuery,
                    { res ->
                        try {
                            // The token is captured here because the nested query callback needs
                            // it later to fill accessToken on the session.
                            val customerAccessToken = res.data!!.customerAccessTokenCreate.customerAccessToken
                            // The follow-up customer query is derived from the token mutation's
                            // response, so it can only be built after that response arrives.
                            val shopifyQuery = CustomerStorefront.customerQueryFromToken(res)

                            // The second request runs inside the first one's callback. Its string
                            // errors are wrapped as Throwable(error) so that both stages report
                            // through the same onErrorReturn.
                            query(shopifyQuery, { resp ->
                                try {
                                    val shopifyUser = resp.data!!.customer
                                    // The session is filled inside apply, so the bare names below
                                    // refer to UserSession properties, not to local variables.
                                    val customer = UserSession().apply {
                                        this.email = shopifyUser.email
                                        this.firstName = shopifyUser.firstName
                                        this.lastName = shopifyUser.lastName
                                        // Phone and tags are copied only when present. Otherwise
                                        // whatever UserSession holds by default is kept.
                                        if (!shopifyUser.phone.isNullOrEmpty()) {
                                            phoneNumber = shopifyUser.phone
                                        }
                                        if (shopifyUser.tags != null && shopifyUser.tags.isNotEmpty()) {
                                            tags = shopifyUser.tags
                                        }
                                        // Null names are normalised to "" so the isNotEmpty checks
                                        // and character indexing further down do not fail on null.
                                        if (firstName.isNullOrEmpty()) {
                                            firstName = ""
                                        }
                                        if (lastName.isNullOrEmpty()) {
                                            lastName = ""
                                        }
                                        // When both names are empty, the display name falls back
                                        // to the email.
                                        if (firstName.isNullOrEmpty() && lastName.isNullOrEmpty()) {
                                            name = this.email
                                        } else {
                                            // trimStart drops the leading space when only a last
                                            // name exists: "" and "Lee" give "Lee". A first name
                                            // alone keeps its trailing space: "Ana" and "" give
                                            // "Ana ".
                                            name = "$firstName $lastName".trimStart()
                                        }
                                        // The customer's GraphQL ID is stored in its string form.
                                        this.id = shopifyUser.id.toString()

                                        // Both the address list and the default address are mapped
                                        // with the user's email attached.
                                        addressList = AddressApi.AddressMapperCompanion.map(shopifyUser.addresses, this.email)
                                        defaultAddress = AddressApi.AddressMapperCompanion.map(shopifyUser.defaultAddress, this.email)
                                        accessToken = customerAccessToken.accessToken
                                        // If Shopify returns no default address, the first mapped
                                        // address is used as the default, provided there is one.
                                        if (defaultAddress == null && addressList.size > 0) {
                                            defaultAddress = addressList[0]
                                        }
                                        // Initials are two letters when both names exist, for
                                        // example "Ana" and "Lee" give "AL". Otherwise the first
                                        // character of name is used. An empty name makes the
                                        // indexing throw, and the initial then becomes "".
                                        initial = try {
                                            if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
                                                "" + firstName.toCharArray()[0] + lastName.toCharArray()[0]
                                            } else {
                                                "" + name.toCharArray()[0]
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            ""
                                        }
                                    }

                                    // The session becomes the current user before
                                    // AddressService.onUserLoggedIn runs, and the caller's success
                                    // callback comes last.
                                    UserSession.setCurrentUser(customer)
                                    AddressService.onUserLoggedIn()
                                    onShopifyLoginSuccess(customer)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    // Any failure while building the session is wrapped with the
                                    // original exception as its cause.
                                    onErrorReturn.invoke(Throwable(e))
                                }


                            }) { error -> onErrorReturn.invoke(Throwable(error)) }
                        } catch (e: Exception) {
                            // Exceptions from reading the token response, such as a null data or a
                            // failure to build the customer query, are forwarded unwrapped.
                            e.printStackTrace()
                            onErrorReturn.invoke(e)
                        }
                    }) { error -> onErrorReturn.invoke(Throwable(error)) }
        }

        /**
         * Retrieve a customer shopify's access token. The access token allows the user to perform
         * logged in calls back to shopify on behalf of the user.
         *
         * @param multiPassToken the token used to authenticate users logged into the app
         * @param onShopifyLoginSuccess callback granting permission to the calling party to perform
         * callbacks to to shopify on behalf of the authed users
         * @param onErrorReturn callback returning the error of the request back to the caller
         */
        fun loginWithMultipass(multiPassToken: String,
                               onShopifyLoginSuccess: (UserSession) -> Unit,
                               onErrorReturn: (Throwable) -> Unit) {
            // Mirrors login, but the token comes from a multipass token instead of an email and
            // password.
            val responseMultipassQuery = CustomerStorefront.multipassLoginMutation(multiPassToken)
            ShopifyAccountService.mutate(responseMultipassQuery, { res ->
                try {
                    // The token is read from customerAccessTokenCreateWithMultipass, and the
                    // follow-up query is built from this response.
                    val customerAccessToken = res.data!!.customerAccessTokenCreateWithMultipass.customerAccessToken
                    val shopifyQuery = CustomerStorefront.customerQueryFromMultipass(res)

                    query(shopifyQuery, { resp ->
                        try {
                            val shopifyUser = resp.data!!.customer
                            val customer = UserSession().apply {
                                this.email = shopifyUser.email
                                this.firstName = shopifyUser.firstName
                                this.lastName = shopifyUser.lastName
                                if (!shopifyUser.phone.isNullOrEmpty()) {
                                    phoneNumber = shopifyUser.phone
                                }
                                if (shopifyUser.tags != null && shopifyUser.tags.isNotEmpty()) {
                                    tags = shopifyUser.tags
                                }
                                if (firstName.isNullOrEmpty()) {
                                    firstName = ""
                                }
                                if (lastName.isNullOrEmpty()) {
                                    lastName = ""
                                }
                                if (firstName.isNullOrEmpty() && lastName.isNullOrEmpty()) {
                                    name = this.email
                                } else {
                                    // Unlike login, the name is not trimmed. "" and "Lee" give "
                                    // Lee", so the fallback initial below is a space character.
                                    name = "$firstName $lastName"
                                }
                                this.id = shopifyUser.id.toString()

                                addressList = AddressApi.AddressMapperCompanion.map(shopifyUser.addresses, this.email)
                                // The address mapping, token assignment and default-address
                                // fallback are the same as in login.
                                defaultAddress = AddressApi.AddressMapperCompanion.map(shopifyUser.defaultAddress, this.email)
                                accessToken = customerAccessToken.accessToken
                                if (defaultAddress == null && addressList.size > 0) {
                                    defaultAddress = addressList[0]
                                }
                                initial = try {
                                    if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
                                        "" + firstName.toCharArray()[0] + lastName.toCharArray()[0]
                                    } else {
                                        "" + name.toCharArray()[0]
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    ""
                                }
                            }

                            // Uses the same order as login: store the current user, notify
                            // AddressService, then call the caller's success callback.
                            UserSession.setCurrentUser(customer)
                            AddressService.onUserLoggedIn()
                            onShopifyLoginSuccess(customer)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            onErrorReturn.invoke(Throwable(e))
                        }


                    }) { error -> onErrorReturn.invoke(Throwable(error)) }
                } catch (e: Exception) {
                    // Errors from the token stage are forwarded as they are, and errors from the
                    // query stage are wrapped.
                    e.printStackTrace()
                    onErrorReturn.invoke(e)
                }
            }) { error -> onErrorReturn.invoke(Throwable(error)) }
        }

        /**
         * Register/create a user on shopify
         *
         * @param firstName user's first name
         * @param lastName user's last name
         * @param email user's email
         * @param password user's password
         * @param phone user's phone
         * @param onShopifyRegisterSuccess callback granting calling party permission to perform
         * actions on behalf of the authed users and callbacks to shopify
         * @param onErrorReturn callback returning an error response to the caller
         */
        fun register(
                firstName: String,
                lastName: String,
                email: String,
                password: String,
                phone: String,
                onShopifyRegisterSuccess: (UserSession) -> Unit,
                onErrorReturn: (Throwable) -> Unit
        ) {
            // The customer-create mutation carries all five profile fields, including the password
            // needed for the login that follows.
            val accountCreateQuery = CustomerStorefront.createCustomerMutation(
                    firstName,
                    lastName,
                    email,
                    password,
                    phone)

            // Calls mutateGraph directly, so GraphQL-level errors are not checked separately. A
            // null data makes the !! below throw, and that case ends in the generic-error path.
            companion.getOrCreateGraphClient().mutateGraph(accountCreateQuery)
                    .enqueue { result ->
                        if (result is GraphCallResult.Success<Storefront.Mutation>) {
                            try {

                                // A null or empty customerUserErrors list means the account was
                                // created. Login then runs with the email Shopify returned and the
                                // same password. The register callbacks are passed through, so the
                                // caller receives the UserSession produced by login.
                                if (result.response.data!!.customerCreate.customerUserErrors.isNullOrEmpty()) {
                                    val newEmail = result.response.data!!.customerCreate.customer.email
                                    ShopifyAccountService.login(
                                            newEmail,
                                            password,
                                            onShopifyRegisterSuccess,
                                            onErrorReturn)
                                } else {
                                    // Only the first user error's message is reported, for example
                                    // a duplicate email.
                                    val error = result.response.data!!.customerCreate.customerUserErrors[0].message
                                    onErrorReturn.invoke(Throwable(error))
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Exceptions while reading the response are replaced by the app's
                                // localized generic error string, and the original message is not
                                // forwarded.
                                onErrorReturn.invoke(Throwable(companion.getInstance().applicationContext.resources.getString(R.string.generic_error_message)))
                            }
                        } else if (result is GraphCallResult.Failure) {
                            // Transport failures also produce the generic localized message, so
                            // the caller cannot tell them apart from parse errors.
                            onErrorReturn.invoke(Throwable(companion.getInstance().applicationContext.resources.getString(R.string.generic_error_message)))
                        }
                    }

        }
    }
}
