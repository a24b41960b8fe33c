/*
 * Stand-in for the AWS SDK, whose service (Amazon SNS with Cognito credentials) can't be had
 * here. Only the members the app calls exist.
 */
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers as SNS would, from state kept in memory and shared by every client in the process (one
 * service): platform endpoints with their Token and Enabled attributes, topics per region, and
 * subscriptions of endpoints to topics.
 */
public class AmazonSNSClient {
    private static final Map<String, Map<String, String>> sEndpoints = new HashMap<>();   // endpoint ARN -> attributes
    private static final Set<String> sTopics = new HashSet<>();                             // "region:name"
    private static final Map<String, String[]> sSubscriptions = new HashMap<>();           // subscription ARN -> {topic ARN, endpoint ARN}

    private final CognitoCachingCredentialsProvider mCredentialsProvider;
    private Region mRegion;

    public AmazonSNSClient(CognitoCachingCredentialsProvider credentialsProvider) {
        // Only the provider is stored, and it is never used to sign anything. The SDK's client
        // sends each call to the SNS service, while here every call is answered from the static
        // maps in this process.
        mCredentialsProvider = credentialsProvider;
    }

    public void setRegion(Region region) {
        mRegion = region;
    }

    /**
     * One endpoint per token and platform application. Asking again for a token that already has
     * an endpoint fails naming the existing endpoint.
     */
    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String appArn = request.getPlatformApplicationArn();
        String token = request.getToken();
        if (appArn == null || !appArn.startsWith("arn:aws:sns:") || !appArn.contains(":app/"))
            throw new InvalidParameterException("Invalid parameter: PlatformApplicationArn");
        if (token == null || token.length() == 0)
            throw new InvalidParameterException("Invalid parameter: Token Reason: must not be empty");

        String prefix = appArn.replace(":app/", ":endpoint/") + "/";
        synchronized (sEndpoints) {
            // Here any existing endpoint of this application with the same token makes the call
            // throw. SNS itself returns the existing endpoint's ARN when its attributes match and
            // throws only when they differ.
            for (Map.Entry<String, Map<String, String>> entry : sEndpoints.entrySet()) {
                if (entry.getKey().startsWith(prefix) && token.equals(entry.getValue().get("Token")))
                    throw new InvalidParameterException("Invalid parameter: Token Reason: Endpoint "
                            + entry.getKey() + " already exists with the same token, but different attributes.");
            }

            String endpointArn = prefix + UUID.randomUUID();
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            sEndpoints.put(endpointArn, attributes);
            return new CreatePlatformEndpointResult(endpointArn);
        }
    }

    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (sEndpoints) {
            Map<String, String> attributes = sEndpoints.get(request.getEndpointArn());
            if (attributes == null)
                throw new NotFoundException("Endpoint does not exist");
            return new GetEndpointAttributesResult(new HashMap<>(attributes));
        }
    }

    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (sEndpoints) {
            Map<String, String> attributes = sEndpoints.get(request.getEndpointArn());
            if (attributes == null)
                throw new NotFoundException("Endpoint does not exist");
            attributes.putAll(request.getAttributes());
        }
    }

    /** Creating a topic that exists is allowed and changes nothing. */
    public void createTopic(CreateTopicRequest request) {
        // Nothing is returned here, while the SDK's createTopic returns a CreateTopicResult that
        // carries the topic ARN.
        synchronized (sTopics) {
            sTopics.add(regionName() + ":" + request.getName());
        }
    }

    /**
     * Subscribing an endpoint that is already subscribed to the topic returns the existing
     * subscription.
     */
    public SubscribeResult subscribe(SubscribeRequest request) {
        String topicArn = request.getTopicArn();
        // arn:aws:sns:<region>:<account>:<name>
        String[] parts = topicArn == null ? new String[0] : topicArn.split(":");
        if (parts.length != 6 || !"application".equals(request.getProtocol()))
            throw new InvalidParameterException("Invalid parameter: TopicArn or Protocol");

        synchronized (sTopics) {
            if (!sTopics.contains(parts[3] + ":" + parts[5]))
                throw new NotFoundException("Topic does not exist");
        }
        synchronized (sEndpoints) {
            if (!sEndpoints.containsKey(request.getEndpoint()))
                throw new InvalidParameterException("Invalid parameter: Endpoint Reason: Endpoint does not exist");
        }

        synchronized (sSubscriptions) {
            for (Map.Entry<String, String[]> entry : sSubscriptions.entrySet()) {
                if (entry.getValue()[0].equals(topicArn) && entry.getValue()[1].equals(request.getEndpoint()))
                    return new SubscribeResult(entry.getKey());
            }
            String subscriptionArn = topicArn + ":" + UUID.randomUUID();
            sSubscriptions.put(subscriptionArn, new String[]{topicArn, request.getEndpoint()});
            return new SubscribeResult(subscriptionArn);
        }
    }

    public void unsubscribe(UnsubscribeRequest request) {
        synchronized (sSubscriptions) {
            if (sSubscriptions.remove(request.getSubscriptionArn()) == null)
                throw new NotFoundException("Subscription does not exist");
        }
    }

    private String regionName() {
        return mRegion == null ? "us-east-1" : mRegion.getName();
    }
}
