// Stands in for the Shopify Mobile Buy SDK's com.shopify.buy3.Storefront: query builders, inputs and answer types of the Storefront API fields the app uses.
package com.shopify.buy3;

import com.shopify.graphql.support.AbstractResponse;
import com.shopify.graphql.support.Arguments;
import com.shopify.graphql.support.Definition;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.Input;
import com.shopify.graphql.support.Query;
import java.util.List;
import org.json.JSONObject;

public class Storefront {

    public static QueryRootQuery query(Definition<QueryRootQuery> definition) {
        StringBuilder text = new StringBuilder("{");
        QueryRootQuery query = new QueryRootQuery(text);
        definition.define(query);
        text.append(" }");
        return query;
    }

    public static MutationQuery mutation(Definition<MutationQuery> definition) {
        StringBuilder text = new StringBuilder("mutation {");
        MutationQuery query = new MutationQuery(text);
        definition.define(query);
        text.append(" }");
        return query;
    }

    // ----- roots -----

    public static class QueryRootQuery extends Query<QueryRootQuery> {
        QueryRootQuery(StringBuilder text) { super(text); }

        public QueryRootQuery customer(String customerAccessToken, Definition<CustomerQuery> definition) {
            return object("customer", args("customerAccessToken", customerAccessToken), new CustomerQuery(text), definition);
        }

        public QueryRootQuery node(ID id, Definition<NodeQuery> definition) {
            return object("node", args("id", id), new NodeQuery(text), definition);
        }
    }

    public static class QueryRoot extends AbstractResponse {
        public QueryRoot(JSONObject json) { super(json); }

        public Customer getCustomer() { return object("customer", Customer::new); }

        /** The node as its concrete type, read from the __typename that NodeQuery selects. */
        public Node getNode() {
            JSONObject node = json.optJSONObject("node");
            if (node == null) return null;
            // Any __typename but Checkout gives null in this stub, unlike the generated
            // Storefront, which builds the matching class for each Node type and UnknownNode for
            // the rest.
            return "Checkout".equals(node.optString("__typename")) ? new Checkout(node) : null;
        }
    }

    public static class MutationQuery extends Query<MutationQuery> {
        MutationQuery(StringBuilder text) { super(text); }

        public MutationQuery customerAccessTokenCreate(CustomerAccessTokenCreateInput input, Definition<CustomerAccessTokenCreatePayloadQuery> definition) {
            return object("customerAccessTokenCreate", args("input", input), new CustomerAccessTokenCreatePayloadQuery(text), definition);
        }

        public MutationQuery customerAccessTokenCreateWithMultipass(String multipassToken, Definition<CustomerAccessTokenCreateWithMultipassPayloadQuery> definition) {
            return object("customerAccessTokenCreateWithMultipass", args("multipassToken", multipassToken), new CustomerAccessTokenCreateWithMultipassPayloadQuery(text), definition);
        }

        public MutationQuery customerCreate(CustomerCreateInput input, Definition<CustomerCreatePayloadQuery> definition) {
            return object("customerCreate", args("input", input), new CustomerCreatePayloadQuery(text), definition);
        }

        public MutationQuery customerRecover(String email, Definition<CustomerRecoverPayloadQuery> definition) {
            return object("customerRecover", args("email", email), new CustomerRecoverPayloadQuery(text), definition);
        }

        public MutationQuery customerUpdate(String customerAccessToken, CustomerUpdateInput customer, Definition<CustomerUpdatePayloadQuery> definition) {
            return object("customerUpdate", args("customerAccessToken", customerAccessToken, "customer", customer), new CustomerUpdatePayloadQuery(text), definition);
        }

        public MutationQuery customerAddressCreate(String customerAccessToken, MailingAddressInput address, Definition<CustomerAddressCreatePayloadQuery> definition) {
            return object("customerAddressCreate", args("customerAccessToken", customerAccessToken, "address", address), new CustomerAddressCreatePayloadQuery(text), definition);
        }

        public MutationQuery customerAddressUpdate(String customerAccessToken, ID id, MailingAddressInput address, Definition<CustomerAddressUpdatePayloadQuery> definition) {
            return object("customerAddressUpdate", args("customerAccessToken", customerAccessToken, "id", id, "address", address), new CustomerAddressUpdatePayloadQuery(text), definition);
        }

        public MutationQuery customerAddressDelete(ID id, String customerAccessToken, Definition<CustomerAddressDeletePayloadQuery> definition) {
            return object("customerAddressDelete", args("id", id, "customerAccessToken", customerAccessToken), new CustomerAddressDeletePayloadQuery(text), definition);
        }

        public MutationQuery customerDefaultAddressUpdate(String customerAccessToken, ID addressId, Definition<CustomerDefaultAddressUpdatePayloadQuery> definition) {
            return object("customerDefaultAddressUpdate", args("customerAccessToken", customerAccessToken, "addressId", addressId), new CustomerDefaultAddressUpdatePayloadQuery(text), definition);
        }

        public MutationQuery checkoutCreate(CheckoutCreateInput input, Definition<CheckoutCreatePayloadQuery> definition) {
            return object("checkoutCreate", args("input", input), new CheckoutCreatePayloadQuery(text), definition);
        }

        public MutationQuery checkoutLineItemsReplace(List<CheckoutLineItemInput> lineItems, ID checkoutId, Definition<CheckoutLineItemsReplacePayloadQuery> definition) {
            return object("checkoutLineItemsReplace", args("lineItems", lineItems, "checkoutId", checkoutId), new CheckoutLineItemsReplacePayloadQuery(text), definition);
        }

        public MutationQuery checkoutEmailUpdateV2(ID checkoutId, String email, Definition<CheckoutEmailUpdateV2PayloadQuery> definition) {
            return object("checkoutEmailUpdateV2", args("checkoutId", checkoutId, "email", email), new CheckoutEmailUpdateV2PayloadQuery(text), definition);
        }

        public MutationQuery checkoutShippingAddressUpdateV2(MailingAddressInput shippingAddress, ID checkoutId, Definition<CheckoutShippingAddressUpdateV2PayloadQuery> definition) {
            return object("checkoutShippingAddressUpdateV2", args("shippingAddress", shippingAddress, "checkoutId", checkoutId), new CheckoutShippingAddressUpdateV2PayloadQuery(text), definition);
        }

        public MutationQuery checkoutShippingLineUpdate(ID checkoutId, String shippingRateHandle, Definition<CheckoutShippingLineUpdatePayloadQuery> definition) {
            return object("checkoutShippingLineUpdate", args("checkoutId", checkoutId, "shippingRateHandle", shippingRateHandle), new CheckoutShippingLineUpdatePayloadQuery(text), definition);
        }

        public MutationQuery checkoutDiscountCodeApplyV2(String discountCode, ID checkoutId, Definition<CheckoutDiscountCodeApplyV2PayloadQuery> definition) {
            return object("checkoutDiscountCodeApplyV2", args("discountCode", discountCode, "checkoutId", checkoutId), new CheckoutDiscountCodeApplyV2PayloadQuery(text), definition);
        }

        public MutationQuery checkoutDiscountCodeRemove(ID checkoutId, Definition<CheckoutDiscountCodeRemovePayloadQuery> definition) {
            return object("checkoutDiscountCodeRemove", args("checkoutId", checkoutId), new CheckoutDiscountCodeRemovePayloadQuery(text), definition);
        }
    }

    public static class Mutation extends AbstractResponse {
        public Mutation(JSONObject json) { super(json); }

        public CustomerAccessTokenCreatePayload getCustomerAccessTokenCreate() { return object("customerAccessTokenCreate", CustomerAccessTokenCreatePayload::new); }
        public CustomerAccessTokenCreateWithMultipassPayload getCustomerAccessTokenCreateWithMultipass() { return object("customerAccessTokenCreateWithMultipass", CustomerAccessTokenCreateWithMultipassPayload::new); }
        public CustomerCreatePayload getCustomerCreate() { return object("customerCreate", CustomerCreatePayload::new); }
        public CustomerRecoverPayload getCustomerRecover() { return object("customerRecover", CustomerRecoverPayload::new); }
        public CustomerUpdatePayload getCustomerUpdate() { return object("customerUpdate", CustomerUpdatePayload::new); }
        public CustomerAddressCreatePayload getCustomerAddressCreate() { return object("customerAddressCreate", CustomerAddressCreatePayload::new); }
        public CustomerAddressUpdatePayload getCustomerAddressUpdate() { return object("customerAddressUpdate", CustomerAddressUpdatePayload::new); }
        public CustomerAddressDeletePayload getCustomerAddressDelete() { return object("customerAddressDelete", CustomerAddressDeletePayload::new); }
        public CustomerDefaultAddressUpdatePayload getCustomerDefaultAddressUpdate() { return object("customerDefaultAddressUpdate", CustomerDefaultAddressUpdatePayload::new); }
        public CheckoutCreatePayload getCheckoutCreate() { return object("checkoutCreate", CheckoutCreatePayload::new); }
        public CheckoutLineItemsReplacePayload getCheckoutLineItemsReplace() { return object("checkoutLineItemsReplace", CheckoutLineItemsReplacePayload::new); }
        public CheckoutEmailUpdateV2Payload getCheckoutEmailUpdateV2() { return object("checkoutEmailUpdateV2", CheckoutEmailUpdateV2Payload::new); }
        public CheckoutShippingAddressUpdateV2Payload getCheckoutShippingAddressUpdateV2() { return object("checkoutShippingAddressUpdateV2", CheckoutShippingAddressUpdateV2Payload::new); }
        public CheckoutShippingLineUpdatePayload getCheckoutShippingLineUpdate() { return object("checkoutShippingLineUpdate", CheckoutShippingLineUpdatePayload::new); }
        public CheckoutDiscountCodeApplyV2Payload getCheckoutDiscountCodeApplyV2() { return object("checkoutDiscountCodeApplyV2", CheckoutDiscountCodeApplyV2Payload::new); }
        public CheckoutDiscountCodeRemovePayload getCheckoutDiscountCodeRemove() { return object("checkoutDiscountCodeRemove", CheckoutDiscountCodeRemovePayload::new); }
    }

    public interface Node {
        ID getId();
    }

    public static class NodeQuery extends Query<NodeQuery> {
        NodeQuery(StringBuilder text) { super(text); }

        /** The id, and the __typename by which the answer is read as its concrete type. */
        @Override
        protected void always() { field("id").field("__typename"); }

        public NodeQuery onCheckout(Definition<CheckoutQuery> definition) {
            return object("... on Checkout", null, new CheckoutQuery(text), definition);
        }
    }

    // ----- customers -----

    public static class CustomerAccessTokenCreateInput extends Input {
        public CustomerAccessTokenCreateInput(String email, String password) {
            set("email", email);
            set("password", password);
        }
    }

    public static class CustomerCreateInput extends Input {
        public CustomerCreateInput(String email, String password) {
            set("email", email);
            set("password", password);
        }

        public CustomerCreateInput setFirstName(String firstName) { set("firstName", firstName); return this; }
        public CustomerCreateInput setLastName(String lastName) { set("lastName", lastName); return this; }
        public CustomerCreateInput setPhone(String phone) { set("phone", phone); return this; }
        public CustomerCreateInput setAcceptsMarketing(Boolean acceptsMarketing) { set("acceptsMarketing", acceptsMarketing); return this; }
    }

    public static class CustomerAccessTokenQuery extends Query<CustomerAccessTokenQuery> {
        CustomerAccessTokenQuery(StringBuilder text) { super(text); }

        public CustomerAccessTokenQuery accessToken() { return field("accessToken"); }
        public CustomerAccessTokenQuery expiresAt() { return field("expiresAt"); }
    }

    public static class CustomerAccessToken extends AbstractResponse {
        public CustomerAccessToken(JSONObject json) { super(json); }

        public String getAccessToken() { return string("accessToken"); }
        public String getExpiresAt() { return string("expiresAt"); }
    }

    public static class CustomerUserErrorQuery extends Query<CustomerUserErrorQuery> {
        CustomerUserErrorQuery(StringBuilder text) { super(text); }

        public CustomerUserErrorQuery field() { return field("field"); }
        public CustomerUserErrorQuery message() { return field("message"); }
        public CustomerUserErrorQuery code() { return field("code"); }
    }

    public static class CustomerUserError extends AbstractResponse {
        public CustomerUserError(JSONObject json) { super(json); }

        public List<String> getField() { return strings("field"); }
        public String getMessage() { return string("message"); }
        /**
         * Gives the raw code text here, while the generated Storefront returns a CustomerErrorCode
         * enum.
         */
        public String getCode() { return string("code"); }
    }

    public static class CustomerQuery extends Query<CustomerQuery> {
        CustomerQuery(StringBuilder text) { super(text); }

        public CustomerQuery id() { return field("id"); }
        public CustomerQuery firstName() { return field("firstName"); }
        public CustomerQuery lastName() { return field("lastName"); }
        public CustomerQuery email() { return field("email"); }
        public CustomerQuery phone() { return field("phone"); }
        public CustomerQuery tags() { return field("tags"); }

        public CustomerQuery defaultAddress(Definition<MailingAddressQuery> definition) {
            return object("defaultAddress", null, new MailingAddressQuery(text), definition);
        }

        public CustomerQuery addresses(Definition<AddressesArguments> arguments, Definition<MailingAddressConnectionQuery> definition) {
            AddressesArguments args = new AddressesArguments();
            arguments.define(args);
            return object("addresses", args.toString(), new MailingAddressConnectionQuery(text), definition);
        }

        public static class AddressesArguments extends Arguments {
            public AddressesArguments first(Integer value) { add("first", value); return this; }
        }
    }

    public static class Customer extends AbstractResponse {
        public Customer(JSONObject json) { super(json); }

        public ID getId() { return id("id"); }
        public String getFirstName() { return string("firstName"); }
        public String getLastName() { return string("lastName"); }
        public String getEmail() { return string("email"); }
        public String getPhone() { return string("phone"); }
        public List<String> getTags() { return strings("tags"); }
        public MailingAddress getDefaultAddress() { return object("defaultAddress", MailingAddress::new); }
        public MailingAddressConnection getAddresses() { return object("addresses", MailingAddressConnection::new); }
    }

    public static class CustomerAccessTokenCreatePayloadQuery extends Query<CustomerAccessTokenCreatePayloadQuery> {
        CustomerAccessTokenCreatePayloadQuery(StringBuilder text) { super(text); }

        public CustomerAccessTokenCreatePayloadQuery customerAccessToken(Definition<CustomerAccessTokenQuery> definition) {
            return object("customerAccessToken", null, new CustomerAccessTokenQuery(text), definition);
        }

        public CustomerAccessTokenCreatePayloadQuery customerUserErrors(Definition<CustomerUserErrorQuery> definition) {
            return object("customerUserErrors", null, new CustomerUserErrorQuery(text), definition);
        }
    }

    public static class CustomerAccessTokenCreatePayload extends AbstractResponse {
        public CustomerAccessTokenCreatePayload(JSONObject json) { super(json); }

        public CustomerAccessToken getCustomerAccessToken() { return object("customerAccessToken", CustomerAccessToken::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerAccessTokenCreateWithMultipassPayloadQuery extends Query<CustomerAccessTokenCreateWithMultipassPayloadQuery> {
        CustomerAccessTokenCreateWithMultipassPayloadQuery(StringBuilder text) { super(text); }

        public CustomerAccessTokenCreateWithMultipassPayloadQuery customerAccessToken(Definition<CustomerAccessTokenQuery> definition) {
            return object("customerAccessToken", null, new CustomerAccessTokenQuery(text), definition);
        }

        public CustomerAccessTokenCreateWithMultipassPayloadQuery customerUserErrors(Definition<CustomerUserErrorQuery> definition) {
            return object("customerUserErrors", null, new CustomerUserErrorQuery(text), definition);
        }
    }

    public static class CustomerAccessTokenCreateWithMultipassPayload extends AbstractResponse {
        public CustomerAccessTokenCreateWithMultipassPayload(JSONObject json) { super(json); }

        public CustomerAccessToken getCustomerAccessToken() { return object("customerAccessToken", CustomerAccessToken::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerCreatePayloadQuery extends Query<CustomerCreatePayloadQuery> {
        CustomerCreatePayloadQuery(StringBuilder text) { super(text); }

        public CustomerCreatePayloadQuery customer(Definition<CustomerQuery> definition) {
            return object("customer", null, new CustomerQuery(text), definition);
        }

        public CustomerCreatePayloadQuery customerUserErrors(Definition<CustomerUserErrorQuery> definition) {
            return object("customerUserErrors", null, new CustomerUserErrorQuery(text), definition);
        }
    }

    public static class CustomerCreatePayload extends AbstractResponse {
        public CustomerCreatePayload(JSONObject json) { super(json); }

        public Customer getCustomer() { return object("customer", Customer::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerRecoverPayloadQuery extends Query<CustomerRecoverPayloadQuery> {
        CustomerRecoverPayloadQuery(StringBuilder text) { super(text); }

        public CustomerRecoverPayloadQuery customerUserErrors(Definition<CustomerUserErrorQuery> definition) {
            return object("customerUserErrors", null, new CustomerUserErrorQuery(text), definition);
        }
    }

    public static class CustomerRecoverPayload extends AbstractResponse {
        public CustomerRecoverPayload(JSONObject json) { super(json); }

        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerUpdateInput extends Input {
        public CustomerUpdateInput setFirstName(String firstName) { set("firstName", firstName); return this; }
        public CustomerUpdateInput setLastName(String lastName) { set("lastName", lastName); return this; }
    }

    public static class CustomerUpdatePayloadQuery extends Query<CustomerUpdatePayloadQuery> {
        CustomerUpdatePayloadQuery(StringBuilder text) { super(text); }

        public CustomerUpdatePayloadQuery customer(Definition<CustomerQuery> definition) {
            return object("customer", null, new CustomerQuery(text), definition);
        }

        public CustomerUpdatePayloadQuery customerUserErrors(Definition<CustomerUserErrorQuery> definition) {
            return object("customerUserErrors", null, new CustomerUserErrorQuery(text), definition);
        }
    }

    public static class CustomerUpdatePayload extends AbstractResponse {
        public CustomerUpdatePayload(JSONObject json) { super(json); }

        public Customer getCustomer() { return object("customer", Customer::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    // ----- addresses -----

    public static class MailingAddressInput extends Input {
        public MailingAddressInput setFirstName(String value) { set("firstName", value); return this; }
        public MailingAddressInput setLastName(String value) { set("lastName", value); return this; }
        public MailingAddressInput setCompany(String value) { set("company", value); return this; }
        public MailingAddressInput setAddress1(String value) { set("address1", value); return this; }
        public MailingAddressInput setAddress2(String value) { set("address2", value); return this; }
        public MailingAddressInput setCity(String value) { set("city", value); return this; }
        public MailingAddressInput setProvince(String value) { set("province", value); return this; }
        public MailingAddressInput setCountry(String value) { set("country", value); return this; }
        public MailingAddressInput setZip(String value) { set("zip", value); return this; }
        public MailingAddressInput setPhone(String value) { set("phone", value); return this; }
    }

    public static class MailingAddressQuery extends Query<MailingAddressQuery> {
        MailingAddressQuery(StringBuilder text) { super(text); }

        @Override
        protected void always() { field("id"); }

        public MailingAddressQuery firstName() { return field("firstName"); }
        public MailingAddressQuery lastName() { return field("lastName"); }
        public MailingAddressQuery company() { return field("company"); }
        public MailingAddressQuery name() { return field("name"); }
        public MailingAddressQuery address1() { return field("address1"); }
        public MailingAddressQuery address2() { return field("address2"); }
        public MailingAddressQuery city() { return field("city"); }
        public MailingAddressQuery province() { return field("province"); }
        public MailingAddressQuery country() { return field("country"); }
        public MailingAddressQuery countryCodeV2() { return field("countryCodeV2"); }
        public MailingAddressQuery zip() { return field("zip"); }
        public MailingAddressQuery phone() { return field("phone"); }
    }

    public static class MailingAddress extends AbstractResponse {
        public MailingAddress(JSONObject json) { super(json); }

        public ID getId() { return id("id"); }
        public String getFirstName() { return string("firstName"); }
        public String getLastName() { return string("lastName"); }
        public String getCompany() { return string("company"); }
        public String getName() { return string("name"); }
        public String getAddress1() { return string("address1"); }
        public String getAddress2() { return string("address2"); }
        public String getCity() { return string("city"); }
        public String getProvince() { return string("province"); }
        public String getCountry() { return string("country"); }
        /**
         * Gives the raw code text here, while the generated Storefront returns a CountryCode enum.
         */
        public String getCountryCodeV2() { return string("countryCodeV2"); }
        public String getZip() { return string("zip"); }
        public String getPhone() { return string("phone"); }
    }

    public static class MailingAddressConnectionQuery extends Query<MailingAddressConnectionQuery> {
        MailingAddressConnectionQuery(StringBuilder text) { super(text); }

        public MailingAddressConnectionQuery edges(Definition<MailingAddressEdgeQuery> definition) {
            return object("edges", null, new MailingAddressEdgeQuery(text), definition);
        }
    }

    public static class MailingAddressConnection extends AbstractResponse {
        public MailingAddressConnection(JSONObject json) { super(json); }

        public List<MailingAddressEdge> getEdges() { return list("edges", MailingAddressEdge::new); }
    }

    public static class MailingAddressEdgeQuery extends Query<MailingAddressEdgeQuery> {
        MailingAddressEdgeQuery(StringBuilder text) { super(text); }

        public MailingAddressEdgeQuery node(Definition<MailingAddressQuery> definition) {
            return object("node", null, new MailingAddressQuery(text), definition);
        }
    }

    public static class MailingAddressEdge extends AbstractResponse {
        public MailingAddressEdge(JSONObject json) { super(json); }

        public MailingAddress getNode() { return object("node", MailingAddress::new); }
    }

    public static class CustomerAddressCreatePayloadQuery extends Query<CustomerAddressCreatePayloadQuery> {
        CustomerAddressCreatePayloadQuery(StringBuilder text) { super(text); }

        public CustomerAddressCreatePayloadQuery customerAddress(Definition<MailingAddressQuery> definition) {
            return object("customerAddress", null, new MailingAddressQuery(text), definition);
        }

        public CustomerAddressCreatePayloadQuery customerUserErrors(Definition<CustomerUserErrorQuery> definition) {
            return object("customerUserErrors", null, new CustomerUserErrorQuery(text), definition);
        }
    }

    public static class CustomerAddressCreatePayload extends AbstractResponse {
        public CustomerAddressCreatePayload(JSONObject json) { super(json); }

        public MailingAddress getCustomerAddress() { return object("customerAddress", MailingAddress::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerAddressUpdatePayloadQuery extends Query<CustomerAddressUpdatePayloadQuery> {
        CustomerAddressUpdatePayloadQuery(StringBuilder text) { super(text); }

        public CustomerAddressUpdatePayloadQuery customerAddress(Definition<MailingAddressQuery> definition) {
            return object("customerAddress", null, new MailingAddressQuery(text), definition);
        }

        public CustomerAddressUpdatePayloadQuery customerUserErrors(Definition<CustomerUserErrorQuery> definition) {
            return object("customerUserErrors", null, new CustomerUserErrorQuery(text), definition);
        }
    }

    public static class CustomerAddressUpdatePayload extends AbstractResponse {
        public CustomerAddressUpdatePayload(JSONObject json) { super(json); }

        public MailingAddress getCustomerAddress() { return object("customerAddress", MailingAddress::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerAddressDeletePayloadQuery extends Query<CustomerAddressDeletePayloadQuery> {
        CustomerAddressDeletePayloadQuery(StringBuilder text) { super(text); }

        public CustomerAddressDeletePayloadQuery deletedCustomerAddressId() { return field("deletedCustomerAddressId"); }

        public CustomerAddressDeletePayloadQuery customerUserErrors(Definition<CustomerUserErrorQuery> definition) {
            return object("customerUserErrors", null, new CustomerUserErrorQuery(text), definition);
        }
    }

    public static class CustomerAddressDeletePayload extends AbstractResponse {
        public CustomerAddressDeletePayload(JSONObject json) { super(json); }

        public String getDeletedCustomerAddressId() { return string("deletedCustomerAddressId"); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerDefaultAddressUpdatePayloadQuery extends Query<CustomerDefaultAddressUpdatePayloadQuery> {
        CustomerDefaultAddressUpdatePayloadQuery(StringBuilder text) { super(text); }

        public CustomerDefaultAddressUpdatePayloadQuery customer(Definition<CustomerQuery> definition) {
            return object("customer", null, new CustomerQuery(text), definition);
        }

        public CustomerDefaultAddressUpdatePayloadQuery customerUserErrors(Definition<CustomerUserErrorQuery> definition) {
            return object("customerUserErrors", null, new CustomerUserErrorQuery(text), definition);
        }
    }

    public static class CustomerDefaultAddressUpdatePayload extends AbstractResponse {
        public CustomerDefaultAddressUpdatePayload(JSONObject json) { super(json); }

        public Customer getCustomer() { return object("customer", Customer::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    // ----- checkout -----

    public static class CheckoutLineItemInput extends Input {
        public CheckoutLineItemInput(Integer quantity, ID variantId) {
            set("quantity", quantity);
            set("variantId", variantId);
        }
    }

    public static class AttributeInput extends Input {
        public AttributeInput(String key, String value) {
            set("key", key);
            set("value", value);
        }
    }

    public static class CheckoutCreateInput extends Input {
        public CheckoutCreateInput setEmail(String email) { set("email", email); return this; }
        public CheckoutCreateInput setNote(String note) { set("note", note); return this; }
        public CheckoutCreateInput setLineItems(List<CheckoutLineItemInput> lineItems) { set("lineItems", lineItems); return this; }
        public CheckoutCreateInput setShippingAddress(MailingAddressInput shippingAddress) { set("shippingAddress", shippingAddress); return this; }
        public CheckoutCreateInput setCustomAttributes(List<AttributeInput> customAttributes) { set("customAttributes", customAttributes); return this; }
    }

    public static class MoneyV2Query extends Query<MoneyV2Query> {
        MoneyV2Query(StringBuilder text) { super(text); }

        public MoneyV2Query amount() { return field("amount"); }
        public MoneyV2Query currencyCode() { return field("currencyCode"); }
    }

    public static class MoneyV2 extends AbstractResponse {
        public MoneyV2(JSONObject json) { super(json); }

        public String getAmount() { return string("amount"); }
        /**
         * Gives the raw code text here, while the generated Storefront returns a CurrencyCode
         * enum.
         */
        public String getCurrencyCode() { return string("currencyCode"); }
    }

    public static class CheckoutQuery extends Query<CheckoutQuery> {
        CheckoutQuery(StringBuilder text) { super(text); }

        @Override
        protected void always() { field("id"); }

        public CheckoutQuery webUrl() { return field("webUrl"); }
        public CheckoutQuery note() { return field("note"); }
        public CheckoutQuery email() { return field("email"); }
        public CheckoutQuery ready() { return field("ready"); }
        public CheckoutQuery completedAt() { return field("completedAt"); }
        public CheckoutQuery taxesIncluded() { return field("taxesIncluded"); }

        public CheckoutQuery lineItemsSubtotalPrice(Definition<MoneyV2Query> definition) {
            return object("lineItemsSubtotalPrice", null, new MoneyV2Query(text), definition);
        }

        public CheckoutQuery subtotalPriceV2(Definition<MoneyV2Query> definition) {
            return object("subtotalPriceV2", null, new MoneyV2Query(text), definition);
        }

        public CheckoutQuery totalTaxV2(Definition<MoneyV2Query> definition) {
            return object("totalTaxV2", null, new MoneyV2Query(text), definition);
        }

        public CheckoutQuery totalPriceV2(Definition<MoneyV2Query> definition) {
            return object("totalPriceV2", null, new MoneyV2Query(text), definition);
        }

        public CheckoutQuery shippingAddress(Definition<MailingAddressQuery> definition) {
            return object("shippingAddress", null, new MailingAddressQuery(text), definition);
        }

        public CheckoutQuery shippingLine(Definition<ShippingRateQuery> definition) {
            return object("shippingLine", null, new ShippingRateQuery(text), definition);
        }

        public CheckoutQuery availableShippingRates(Definition<AvailableShippingRatesQuery> definition) {
            return object("availableShippingRates", null, new AvailableShippingRatesQuery(text), definition);
        }

        public CheckoutQuery lineItems(Definition<LineItemsArguments> arguments, Definition<CheckoutLineItemConnectionQuery> definition) {
            LineItemsArguments args = new LineItemsArguments();
            arguments.define(args);
            return object("lineItems", args.toString(), new CheckoutLineItemConnectionQuery(text), definition);
        }

        public CheckoutQuery order(Definition<OrderQuery> definition) {
            return object("order", null, new OrderQuery(text), definition);
        }

        public static class LineItemsArguments extends Arguments {
            public LineItemsArguments first(Integer value) { add("first", value); return this; }
        }
    }

    public static class Checkout extends AbstractResponse implements Node {
        public Checkout(JSONObject json) { super(json); }

        public ID getId() { return id("id"); }
        public String getWebUrl() { return string("webUrl"); }
        public String getNote() { return string("note"); }
        public String getEmail() { return string("email"); }
        public Boolean getReady() { return bool("ready"); }
        public String getCompletedAt() { return string("completedAt"); }
        public Boolean getTaxesIncluded() { return bool("taxesIncluded"); }
        public MoneyV2 getLineItemsSubtotalPrice() { return object("lineItemsSubtotalPrice", MoneyV2::new); }
        public MoneyV2 getSubtotalPriceV2() { return object("subtotalPriceV2", MoneyV2::new); }
        public MoneyV2 getTotalTaxV2() { return object("totalTaxV2", MoneyV2::new); }
        public MoneyV2 getTotalPriceV2() { return object("totalPriceV2", MoneyV2::new); }
        public MailingAddress getShippingAddress() { return object("shippingAddress", MailingAddress::new); }
        public ShippingRate getShippingLine() { return object("shippingLine", ShippingRate::new); }
        public AvailableShippingRates getAvailableShippingRates() { return object("availableShippingRates", AvailableShippingRates::new); }
        public CheckoutLineItemConnection getLineItems() { return object("lineItems", CheckoutLineItemConnection::new); }
        public Order getOrder() { return object("order", Order::new); }
    }

    public static class CheckoutUserErrorQuery extends Query<CheckoutUserErrorQuery> {
        CheckoutUserErrorQuery(StringBuilder text) { super(text); }

        public CheckoutUserErrorQuery field() { return field("field"); }
        public CheckoutUserErrorQuery message() { return field("message"); }
        public CheckoutUserErrorQuery code() { return field("code"); }
    }

    public static class CheckoutUserError extends AbstractResponse {
        public CheckoutUserError(JSONObject json) { super(json); }

        public List<String> getField() { return strings("field"); }
        public String getMessage() { return string("message"); }
        /**
         * Gives the raw code text here, while the generated Storefront returns a CheckoutErrorCode
         * enum.
         */
        public String getCode() { return string("code"); }
    }

    public static class ShippingRateQuery extends Query<ShippingRateQuery> {
        ShippingRateQuery(StringBuilder text) { super(text); }

        public ShippingRateQuery handle() { return field("handle"); }
        public ShippingRateQuery title() { return field("title"); }

        public ShippingRateQuery priceV2(Definition<MoneyV2Query> definition) {
            return object("priceV2", null, new MoneyV2Query(text), definition);
        }
    }

    public static class ShippingRate extends AbstractResponse {
        public ShippingRate(JSONObject json) { super(json); }

        public String getHandle() { return string("handle"); }
        public String getTitle() { return string("title"); }
        public MoneyV2 getPriceV2() { return object("priceV2", MoneyV2::new); }
    }

    public static class AvailableShippingRatesQuery extends Query<AvailableShippingRatesQuery> {
        AvailableShippingRatesQuery(StringBuilder text) { super(text); }

        public AvailableShippingRatesQuery ready() { return field("ready"); }

        public AvailableShippingRatesQuery shippingRates(Definition<ShippingRateQuery> definition) {
            return object("shippingRates", null, new ShippingRateQuery(text), definition);
        }
    }

    public static class AvailableShippingRates extends AbstractResponse {
        public AvailableShippingRates(JSONObject json) { super(json); }

        public Boolean getReady() { return bool("ready"); }
        public List<ShippingRate> getShippingRates() { return list("shippingRates", ShippingRate::new); }
    }

    public static class CheckoutLineItemConnectionQuery extends Query<CheckoutLineItemConnectionQuery> {
        CheckoutLineItemConnectionQuery(StringBuilder text) { super(text); }

        public CheckoutLineItemConnectionQuery edges(Definition<CheckoutLineItemEdgeQuery> definition) {
            return object("edges", null, new CheckoutLineItemEdgeQuery(text), definition);
        }
    }

    public static class CheckoutLineItemConnection extends AbstractResponse {
        public CheckoutLineItemConnection(JSONObject json) { super(json); }

        public List<CheckoutLineItemEdge> getEdges() { return list("edges", CheckoutLineItemEdge::new); }
    }

    public static class CheckoutLineItemEdgeQuery extends Query<CheckoutLineItemEdgeQuery> {
        CheckoutLineItemEdgeQuery(StringBuilder text) { super(text); }

        public CheckoutLineItemEdgeQuery node(Definition<CheckoutLineItemQuery> definition) {
            return object("node", null, new CheckoutLineItemQuery(text), definition);
        }
    }

    public static class CheckoutLineItemEdge extends AbstractResponse {
        public CheckoutLineItemEdge(JSONObject json) { super(json); }

        public CheckoutLineItem getNode() { return object("node", CheckoutLineItem::new); }
    }

    public static class CheckoutLineItemQuery extends Query<CheckoutLineItemQuery> {
        CheckoutLineItemQuery(StringBuilder text) { super(text); }

        @Override
        protected void always() { field("id"); }

        public CheckoutLineItemQuery title() { return field("title"); }
        public CheckoutLineItemQuery quantity() { return field("quantity"); }

        public CheckoutLineItemQuery variant(Definition<ProductVariantQuery> definition) {
            return object("variant", null, new ProductVariantQuery(text), definition);
        }
    }

    public static class CheckoutLineItem extends AbstractResponse {
        public CheckoutLineItem(JSONObject json) { super(json); }

        public ID getId() { return id("id"); }
        public String getTitle() { return string("title"); }
        public Integer getQuantity() { return integer("quantity"); }
        public ProductVariant getVariant() { return object("variant", ProductVariant::new); }
    }

    public static class ProductVariantQuery extends Query<ProductVariantQuery> {
        ProductVariantQuery(StringBuilder text) { super(text); }

        @Override
        protected void always() { field("id"); }

        public ProductVariantQuery title() { return field("title"); }

        public ProductVariantQuery priceV2(Definition<MoneyV2Query> definition) {
            return object("priceV2", null, new MoneyV2Query(text), definition);
        }
    }

    public static class ProductVariant extends AbstractResponse {
        public ProductVariant(JSONObject json) { super(json); }

        public ID getId() { return id("id"); }
        public String getTitle() { return string("title"); }
        public MoneyV2 getPriceV2() { return object("priceV2", MoneyV2::new); }
    }

    public static class OrderQuery extends Query<OrderQuery> {
        OrderQuery(StringBuilder text) { super(text); }

        @Override
        protected void always() { field("id"); }

        public OrderQuery name() { return field("name"); }
        public OrderQuery orderNumber() { return field("orderNumber"); }
        public OrderQuery processedAt() { return field("processedAt"); }

        public OrderQuery totalPriceV2(Definition<MoneyV2Query> definition) {
            return object("totalPriceV2", null, new MoneyV2Query(text), definition);
        }
    }

    public static class Order extends AbstractResponse {
        public Order(JSONObject json) { super(json); }

        public ID getId() { return id("id"); }
        public String getName() { return string("name"); }
        public Integer getOrderNumber() { return integer("orderNumber"); }
        public String getProcessedAt() { return string("processedAt"); }
        public MoneyV2 getTotalPriceV2() { return object("totalPriceV2", MoneyV2::new); }
    }

    /** The fields every checkout mutation payload offers besides lineItemsReplace's. */
    public abstract static class CheckoutPayloadQuery<Q extends CheckoutPayloadQuery<Q>> extends Query<Q> {
        /**
         * This shared base exists only in this stub. In the generated Storefront, each payload
         * query class declares its own checkout and checkoutUserErrors selections.
         */
        CheckoutPayloadQuery(StringBuilder text) { super(text); }

        public Q checkout(Definition<CheckoutQuery> definition) {
            return object("checkout", null, new CheckoutQuery(text), definition);
        }

        public Q checkoutUserErrors(Definition<CheckoutUserErrorQuery> definition) {
            return object("checkoutUserErrors", null, new CheckoutUserErrorQuery(text), definition);
        }
    }

    /**
     * This is also a base class found only in the stub. The generated payload classes each read
     * checkout and checkoutUserErrors themselves.
     */
    public abstract static class CheckoutPayload extends AbstractResponse {
        CheckoutPayload(JSONObject json) { super(json); }

        public Checkout getCheckout() { return object("checkout", Checkout::new); }
        public List<CheckoutUserError> getCheckoutUserErrors() { return list("checkoutUserErrors", CheckoutUserError::new); }
    }

    public static class CheckoutCreatePayloadQuery extends CheckoutPayloadQuery<CheckoutCreatePayloadQuery> {
        CheckoutCreatePayloadQuery(StringBuilder text) { super(text); }
    }

    public static class CheckoutCreatePayload extends CheckoutPayload {
        public CheckoutCreatePayload(JSONObject json) { super(json); }
    }

    public static class CheckoutEmailUpdateV2PayloadQuery extends CheckoutPayloadQuery<CheckoutEmailUpdateV2PayloadQuery> {
        CheckoutEmailUpdateV2PayloadQuery(StringBuilder text) { super(text); }
    }

    public static class CheckoutEmailUpdateV2Payload extends CheckoutPayload {
        public CheckoutEmailUpdateV2Payload(JSONObject json) { super(json); }
    }

    public static class CheckoutShippingAddressUpdateV2PayloadQuery extends CheckoutPayloadQuery<CheckoutShippingAddressUpdateV2PayloadQuery> {
        CheckoutShippingAddressUpdateV2PayloadQuery(StringBuilder text) { super(text); }
    }

    public static class CheckoutShippingAddressUpdateV2Payload extends CheckoutPayload {
        public CheckoutShippingAddressUpdateV2Payload(JSONObject json) { super(json); }
    }

    public static class CheckoutShippingLineUpdatePayloadQuery extends CheckoutPayloadQuery<CheckoutShippingLineUpdatePayloadQuery> {
        CheckoutShippingLineUpdatePayloadQuery(StringBuilder text) { super(text); }
    }

    public static class CheckoutShippingLineUpdatePayload extends CheckoutPayload {
        public CheckoutShippingLineUpdatePayload(JSONObject json) { super(json); }
    }

    public static class CheckoutDiscountCodeApplyV2PayloadQuery extends CheckoutPayloadQuery<CheckoutDiscountCodeApplyV2PayloadQuery> {
        CheckoutDiscountCodeApplyV2PayloadQuery(StringBuilder text) { super(text); }
    }

    public static class CheckoutDiscountCodeApplyV2Payload extends CheckoutPayload {
        public CheckoutDiscountCodeApplyV2Payload(JSONObject json) { super(json); }
    }

    public static class CheckoutDiscountCodeRemovePayloadQuery extends CheckoutPayloadQuery<CheckoutDiscountCodeRemovePayloadQuery> {
        CheckoutDiscountCodeRemovePayloadQuery(StringBuilder text) { super(text); }
    }

    public static class CheckoutDiscountCodeRemovePayload extends CheckoutPayload {
        public CheckoutDiscountCodeRemovePayload(JSONObject json) { super(json); }
    }

    /** Unlike the other checkout payloads, lineItemsReplace names its errors userErrors. */
    public static class CheckoutLineItemsReplacePayloadQuery extends Query<CheckoutLineItemsReplacePayloadQuery> {
        CheckoutLineItemsReplacePayloadQuery(StringBuilder text) { super(text); }

        public CheckoutLineItemsReplacePayloadQuery checkout(Definition<CheckoutQuery> definition) {
            return object("checkout", null, new CheckoutQuery(text), definition);
        }

        public CheckoutLineItemsReplacePayloadQuery userErrors(Definition<CheckoutUserErrorQuery> definition) {
            return object("userErrors", null, new CheckoutUserErrorQuery(text), definition);
        }
    }

    public static class CheckoutLineItemsReplacePayload extends AbstractResponse {
        public CheckoutLineItemsReplacePayload(JSONObject json) { super(json); }

        public Checkout getCheckout() { return object("checkout", Checkout::new); }
        public List<CheckoutUserError> getUserErrors() { return list("userErrors", CheckoutUserError::new); }
    }
}
