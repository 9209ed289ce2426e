/*
 * Builds and holds the shared JSON machinery and time helpers that the exchange data code reads
 * with. A static block creates one Gson and two Jackson ObjectMappers. It registers a
 * ZonedDateTime deserializer on both mappers and an array-based ChartData deserializer on the
 * second only, then builds each JavaType once so callers can pass the getters' results straight to
 * readValue. The time helpers read the clock in UTC, convert epoch seconds, and parse several
 * timestamp layouts by trying formatters one after another. Two nested deserializers turn JSON
 * arrays into candles and order book levels, and two generic helpers copy non-null fields between
 * objects and split a set into parts.
 */
package com.evmero.data.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evmero.data.dto.binancecore.datatype.BinancePosition;
import com.evmero.data.dto.bitpanda.BalanceData;
import com.evmero.data.dto.bitpanda.Instrument;
import com.evmero.data.dto.bitpanda.KlineData;
import com.evmero.data.dto.bitpanda.OrderData;
import com.evmero.data.dto.bitpanda.OrderDataItem;
import com.evmero.data.dto.bitpanda.TradeData;
import com.evmero.data.dto.bittrex.BittrexChartData;
import com.evmero.data.dto.bittrex.websocketapidto.Balance;
import com.evmero.data.dto.bittrex.websocketapidto.MarketOrdersResult;
import com.evmero.data.dto.bittrex.websocketapidto.MarketSummary;
import com.evmero.data.dto.bittrex.websocketapidto.MarketV3;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.ChartDataHolder;
import com.evmero.data.dto.generic.ChartDataStream;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.DepthStream;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.ExchangeInfoFilter;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItem;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TickerDataStream;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.generic.Volume;
import com.evmero.exchange.newstyle.CommonUtil;
import com.evmero.exchange.newstyle.bybit.dto.BybitClosedHistory;
import com.evmero.exchange.newstyle.bybit.dto.BybitOrder;
import com.evmero.exchange.newstyle.bybit.dto.BybitTradeHistory;
import com.evmero.exchange.newstyle.coinbase.dto.CoinbaseProducts;
import com.evmero.exchange.oldstyle.binance.dto.BinanceMarkPriceDataStream;
import com.evmero.exchange.oldstyle.bittrex.DateTimeDeserializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data Transformation Helper
 */
public class Util {

    /**
     * Zone id used by every clock read below, so results never depend on the system's default time
     * zone.
     */
    public static final String UTC = "UTC";
    /**
     * Matches Bittrex socket timestamps ending in the literal "Z[UTC]", with optional
     * milliseconds, e.g. "2019-01-02T03:04:05.123Z[UTC]". The pattern has no offset field, so
     * withZone supplies UTC.
     */
    private static DateTimeFormatter BittrexWSFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z[UTC]'").withZone(ZoneId.of("UTC"));
    /**
     * Same suffix at minute precision, e.g. "2019-01-02T03:04Z[UTC]". The formatter above rejects
     * these because it requires seconds.
     */
    private static DateTimeFormatter BittrexWSFormatterSecond = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z[UTC]'").withZone(ZoneId.of("UTC"));
    /**
     * Requires exactly three fraction digits followed by a literal "Z", e.g.
     * "2019-01-02T03:04:05.123Z".
     */
    private static final DateTimeFormatter BITMEX_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneId.of("UTC"));
    /**
     * Zone-less local date-time with zero to nine fraction digits, e.g. "2019-01-02T03:04:05" or
     * "2019-01-02T03:04:05.123456".
     */
    private static final DateTimeFormatter DTF = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm:ss").appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).toFormatter();


    /**
     * Expects a space between date and time, e.g. "2019-01-02 03:04:05".
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Plain Gson with no custom adapters, so the ZonedDateTime and ChartData deserializers
     * registered in init do not apply to it; it is paired with bracketHolderType.
     */
    private static Gson gson;
    /**
     * General mapper: it only adds the ZonedDateTime deserializer, so ChartData read through it
     * uses default object binding, not the array layout.
     */
    private static ObjectMapper mapper;
    /**
     * Adds the array-form candle reader on top of the ZonedDateTime one, so feed it only
     * array-form candles: an object-form candle makes node.get(0) return null and the read throws
     * NullPointerException.
     */
    private static ObjectMapper chartMapper;
    /**
     * Sixteen significant digits with half-up rounding, e.g. 1 divided by 3 gives
     * 0.3333333333333333 and 2 divided by 3 gives 0.6666666666666667.
     */
    private static final MathContext mc = new MathContext(16, RoundingMode.HALF_UP);


    /**
     * Set once in init and handed out by the getters below; the static block runs before any
     * static method of the class can be called, so callers never see these unset.
     */
    private static JavaType tickerMapType;
    private static JavaType tickerListType;
    private static JavaType volumeType;
    private static JavaType volumeMapType;
    private static JavaType orderbookItemHolderType;
    private static JavaType orderbookItemType;
    private static JavaType chartDataType;
    private static JavaType chartDataHolderType;
    private static JavaType chartDataStreamType;
    private static JavaType chartDataListType;
    private static JavaType exchangeInfoListType;
    private static JavaType exchangeInfoType;
    private static JavaType exchangeInfoFilterListType;
    private static JavaType exchangeInfoFilterType;
    private static JavaType exchangeInfoHolderType;
    private static JavaType tradeOrderType;
    private static JavaType cancelOrderType;
    private static JavaType completeBalanceType;
    private static JavaType completeBalanceListType;
    private static JavaType completeBalanceMapType;
    private static JavaType openOrderType;
    private static JavaType openOrderListType;
    private static JavaType openOrderMapType;
    private static JavaType tradeHistoryType;
    private static JavaType tradeHistoryListType;
    private static JavaType tradeHistoryMapType;
    private static JavaType tickerStreamType;
    private static JavaType binanceDepthStreamType;
    private static JavaType binanceMarkPriceDataStreamType;
    private static JavaType binancePositionListType;
    /**
     * The anonymous TypeToken subclass captures the generic List<BracketHolder>, which erasure
     * would otherwise lose. Being a field initializer above the static block, it is ready before
     * init runs.
     */
    private static final Type bracketHolderType = new TypeToken<List<BracketHolder>>() {}.getType();
    private static JavaType marketSummaryListType;
    private static JavaType marketV3ListType;
    private static JavaType bittrexOrderType;
    private static JavaType bittrexOrderListType;
    private static JavaType bittrexChartDataListType;
    private static JavaType bittrexMarketOrderResultType;
    private static JavaType bittrexBalanceListType;
    private static JavaType bybitOrderType;
    private static JavaType bybitOrderListType;
    private static JavaType bybitTradeHistoryListType;
    private static JavaType bybitClosedHistoryListType;
    private static JavaType pandaInstrumentListType;
    private static JavaType pandaOrderBookType;
    private static JavaType pandaKlineDataListType;
    private static JavaType pandaBalanceType;
    private static JavaType pandaOrderDataType;
    private static JavaType pandaTradeDataType;
    private static JavaType pandaOrderDataItemType;
    private static JavaType pandaOrderType;
    private static JavaType coinbaseProductListType;

    static {
        // Runs once when the class is first used; gson does not depend on anything init builds, so
        // the order of these two lines does not matter.
        gson = new Gson();
        init();
    }

    /**
     * Called only from the static block; every mapper and type field is assigned here, so a new
     * DTO type needs both a field and a line in this method.
     */
    private static void init() {
        mapper = new ObjectMapper();
        chartMapper = new ObjectMapper();

        // The same module instance goes into both mappers, so they decode ZonedDateTime values
        // identically.
        SimpleModule module = new SimpleModule();
        module.addDeserializer(ZonedDateTime.class, new DateTimeDeserializer());

        SimpleModule chartDataModule = new SimpleModule();
        chartDataModule.addDeserializer(ChartData.class, new CustomChartDataDeserializer());

        mapper.registerModule(module);

        // chartMapper gets the shared module first and the chart module second; each targets a
        // different class, so they do not compete for the same type.
        chartMapper.registerModule(module);
        chartMapper.registerModule(chartDataModule);

        // Types are built once and reused. Ticker and chart lists deserialize into
        // CopyOnWriteArrayList, and the other list types into ArrayList. The open-order and
        // trade-history maps hold a list per string key.
        JavaType stringType = mapper.getTypeFactory().constructType(String.class);
        // tickerType is reused as the value of the map type and the element of the list type, so
        // both decode the same Ticker shape.
        JavaType tickerType = mapper.getTypeFactory().constructType(Ticker.class);
        tickerMapType = mapper.getTypeFactory().constructMapType(Map.class, stringType, tickerType);
        tickerListType = mapper.getTypeFactory().constructCollectionType(CopyOnWriteArrayList.class, tickerType);
        volumeType = mapper.getTypeFactory().constructType(Volume.class);
        volumeMapType = mapper.getTypeFactory().constructMapType(Map.class, stringType, volumeType);
        orderbookItemHolderType = mapper.getTypeFactory().constructType(OrderBookItemHolder.class);
        orderbookItemType = mapper.getTypeFactory().constructType(OrderBookItem.class);
        chartDataType = mapper.getTypeFactory().constructType(ChartData.class);
        chartDataStreamType = mapper.getTypeFactory().constructType(ChartDataStream.class);
        chartDataHolderType = mapper.getTypeFactory().constructType(ChartDataHolder.class);
        chartDataListType = mapper.getTypeFactory().constructCollectionType(CopyOnWriteArrayList.class, chartDataType);
        exchangeInfoType = mapper.getTypeFactory().constructType(ExchangeInfo.class);
        exchangeInfoListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, exchangeInfoType);
        exchangeInfoFilterType = mapper.getTypeFactory().constructType(ExchangeInfoFilter.class);
        exchangeInfoFilterListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, exchangeInfoFilterType);
        exchangeInfoHolderType = mapper.getTypeFactory().constructType(ExchangeInfoHolder.class);
        tradeOrderType = mapper.getTypeFactory().constructType(OrderResult.class);
        cancelOrderType = mapper.getTypeFactory().constructType(CancelOrderResult.class);
        completeBalanceType = mapper.getTypeFactory().constructType(CompleteBalance.class);
        completeBalanceListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, completeBalanceType);
        completeBalanceMapType = mapper.getTypeFactory().constructMapType(Map.class, stringType, completeBalanceType);
        openOrderType = mapper.getTypeFactory().constructType(OpenOrder.class);
        openOrderListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, openOrderType);
        // The value type is itself a list, so the expected JSON is an object of arrays, e.g.
        // {"BTC-ETH":[{...},{...}]} gives one key with a two-item list.
        openOrderMapType = mapper.getTypeFactory().constructMapType(Map.class, stringType, openOrderListType);
        tradeHistoryType = mapper.getTypeFactory().constructType(TradeHistory.class);
        tradeHistoryListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, tradeHistoryType);
        tradeHistoryMapType = mapper.getTypeFactory().constructMapType(Map.class, stringType, tradeHistoryListType);
        tickerStreamType = mapper.getTypeFactory().constructType(TickerDataStream.class);
        binanceDepthStreamType = mapper.getTypeFactory().constructType(DepthStream.class);
        binanceMarkPriceDataStreamType = mapper.getTypeFactory().constructType(BinanceMarkPriceDataStream.class);
        // constructCollectionType also accepts a plain Class as the element, so no separate
        // element JavaType field is kept here.
        binancePositionListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, BinancePosition.class);
        marketSummaryListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, MarketSummary.class);
        marketV3ListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, MarketV3.class);
        // Written fully qualified because a bitpanda Order class is used further down; a plain
        // import of either would clash by name.
        bittrexOrderType = mapper.getTypeFactory().constructType(com.evmero.data.dto.bittrex.websocketapidto.Order.class);
        bittrexOrderListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, bittrexOrderType);
        bittrexChartDataListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, BittrexChartData.class);
        bittrexMarketOrderResultType = mapper.getTypeFactory().constructType(MarketOrdersResult.class);
        bittrexBalanceListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, Balance.class);
        bybitOrderType = mapper.getTypeFactory().constructType(BybitOrder.class);
        bybitOrderListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, bybitOrderType);
        bybitTradeHistoryListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, BybitTradeHistory.class);
        bybitClosedHistoryListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, BybitClosedHistory.class);
        pandaInstrumentListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, Instrument.class);
        // Also fully qualified; unlike most bitpanda types here, OrderBook is not imported by
        // name.
        pandaOrderBookType = mapper.getTypeFactory().constructType(com.evmero.data.dto.bitpanda.OrderBook.class);
        pandaKlineDataListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, KlineData.class);
        pandaBalanceType = mapper.getTypeFactory().constructType(BalanceData.class);
        pandaOrderDataType = mapper.getTypeFactory().constructType(OrderData.class);
        pandaTradeDataType = mapper.getTypeFactory().constructType(TradeData.class);
        pandaOrderDataItemType = mapper.getTypeFactory().constructType(OrderDataItem.class);
        pandaOrderType = mapper.getTypeFactory().constructType(com.evmero.data.dto.bitpanda.Order.class);
        coinbaseProductListType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, CoinbaseProducts.class);


    }

    /**
     * Current wall-clock time in UTC, without zone information.
     */
    public static LocalDateTime getDateTime() {
        // Wall time at UTC with the zone dropped, e.g. 10:00 in a UTC+2 zone returns 08:00.
        return LocalDateTime.now(ZoneId.of(UTC));
    }

    /**
     * Current Unix time in whole seconds. Reading in UTC and converting with the UTC offset keeps
     * the result independent of the system time zone.
     */
    public static long getDateTimeSeconds() {
        // The two UTC steps cancel out, so the result equals the instant's epoch second, e.g.
        // 1970-01-01T00:01:05 gives 65.
        return LocalDateTime.now(ZoneId.of(UTC)).toEpochSecond(ZoneOffset.UTC);
    }

    public static long getDateTimeMilli() {
        // Keeps the sub-second part, unlike getDateTimeSeconds, e.g. 1970-01-01T00:00:01.234 gives
        // 1234.
        return LocalDateTime.now(ZoneId.of(UTC)).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * Reads Unix time in whole seconds as a UTC wall time.
     */
    public static LocalDateTime getLocalDateTime(long epochSeconds) {
        // Nanoseconds are fixed at zero and the offset is UTC, e.g. 0 gives 1970-01-01T00:00 and
        // 86400 gives 1970-01-02T00:00; negative values give times before 1970.
        return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC);
    }

    public static MathContext getMc() {
        return mc;
    }

    /**
     * Counts digits after the point once trailing zeros are stripped, e.g. 0.0100 gives 2.
     */
    public static int calculatePrecision(BigDecimal value) {
        return CommonUtil.calculatePrecision(value);
    }

    /**
     * Copies every non-null field of source, including inherited ones, onto target.
     */
    public static <T> void mergeObjects(T source, T target) {
        // Walks from the source's runtime class up to Object, so fields in every superclass are
        // copied too. The target must be an instance of each class walked, or field.set throws
        // IllegalArgumentException.
        for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields belong to the class, not to either object, so they are left alone.
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    // Primitive fields come back boxed and never null, so they are always copied,
                    // e.g. an int of 0 on source overwrites 5 on target; only null references
                    // leave the target's value in place.
                    Object value = field.get(source);
                    if (value != null) field.set(target, value);
                } catch (IllegalAccessException e) {
                    // Wrapped unchecked so callers need no throws clause; the copy stops at the
                    // failing field, leaving earlier fields already set on target.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Deals the values round-robin into the given number of sets; some may stay empty.
     */
    public static <T> List<Set<T>> split(Set<T> values, int parts) {
        // Exactly parts sets are created up front, so the result has that size even when values
        // has fewer elements.
        List<Set<T>> result = new ArrayList<>();
        for (int i = 0; i < parts; i++) result.add(new LinkedHashSet<>());
        int i = 0;
        // Each element goes to index i mod parts in the set's iteration order, e.g. {a,b,c,d,e}
        // into 2 gives [{a,c,e},{b,d}]. With parts 0 and a non-empty set, the modulo throws
        // ArithmeticException; with an empty set, an empty list is returned.
        for (T value : values) result.get(i++ % parts).add(value);
        return result;
    }

    /**
     * Tries four layouts in order and returns the first that parses. Any zone text is dropped,
     * leaving the UTC wall time. If nothing matches, the DateTimeParseException from the DTF
     * attempt propagates. A null value throws NullPointerException, which none of the catches
     * handle.
     */
    public static LocalDateTime getLocalDateTime(String value) {
        // For example, "2019-01-02T03:04:05.123Z" fails the first two formatters, matches the
        // third and gives 03:04:05.123, while "2019-01-02T03:04:05.5" reaches DTF and gives half a
        // second.
        try {
            return ZonedDateTime.parse(value, BittrexWSFormatter).toLocalDateTime();
        }
        catch (DateTimeParseException e)
        {
            try {
                // Reached only when the first layout fails, e.g. for "2019-01-02T03:04Z[UTC]",
                // which gives 03:04 with zero seconds.
                return ZonedDateTime.parse(value, BittrexWSFormatterSecond).toLocalDateTime();
            }
            catch (DateTimeParseException ex)
            {
                try
                {
                    // Needs exactly three fraction digits, so "2019-01-02T03:04:05.12Z" fails
                    // here, and DTF then rejects it too because of the trailing Z.
                    return ZonedDateTime.parse(value, BITMEX_TIMESTAMP_FORMAT).toLocalDateTime();
                }
                catch(DateTimeParseException exx)
                {
                    // DTF carries no zone, so the value is read as a plain local date-time
                    return LocalDateTime.parse(value, DTF);
                }
            }
        }
    }

    /**
     * Returns the one shared instance rather than a new one.
     */
    public static Gson getGson(){ return gson;}

    /**
     * The shared instance is returned directly, so any configuration a caller changes on it
     * affects every other user.
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Returned directly like mapper; use it only for payloads whose ChartData values are arrays.
     */
    public static ObjectMapper getChartMapper() { return chartMapper; }

    /**
     * Each type getter returns the single instance built in init; JavaType is immutable, so one
     * instance serves every caller.
     */
    public static JavaType getTickerMapType() {
        return tickerMapType;
    }

    public static JavaType getTickerListType() {
        return tickerListType;
    }

    public static JavaType getVolumeType() {
        return volumeType;
    }

    public static JavaType getVolumeMapType() {
        return volumeMapType;
    }

    public static JavaType getOrderbookItemHolderType() {
        return orderbookItemHolderType;
    }

    public static JavaType getOrderbookItemType() {
        return orderbookItemType;
    }

    public static JavaType getChartDataType() {
        return chartDataType;
    }

    public static JavaType getChartDataHolderType() {
        return chartDataHolderType;
    }

    public static JavaType getChartDataStreamType() {
        return chartDataStreamType;
    }

    /**
     * The list comes back as a CopyOnWriteArrayList, so callers may iterate it while another
     * thread adds candles.
     */
    public static JavaType getChartDataListType() {
        return chartDataListType;
    }

    public static JavaType getExchangeInfoListType() {
        return exchangeInfoListType;
    }

    public static JavaType getExchangeInfoType() {
        return exchangeInfoType;
    }

    public static JavaType getExchangeInfoFilterListType() {
        return exchangeInfoFilterListType;
    }

    public static JavaType getExchangeInfoFilterType() {
        return exchangeInfoFilterType;
    }

    public static JavaType getExchangeInfoHolderType() {
        return exchangeInfoHolderType;
    }

    public static JavaType getTradeOrderType() {
        return tradeOrderType;
    }

    public static JavaType getCancelOrderType() {
        return cancelOrderType;
    }

    public static JavaType getCompleteBalanceType() {
        return completeBalanceType;
    }

    public static JavaType getCompleteBalanceListType() {
        return completeBalanceListType;
    }

    public static JavaType getCompleteBalanceMapType() {
        return completeBalanceMapType;
    }

    public static JavaType getOpenOrderType() {
        return openOrderType;
    }

    public static JavaType getOpenOrderListType() {
        return openOrderListType;
    }

    /**
     * Pass to mapper.readValue to get Map<String, List<OpenOrder>> rather than a flat list.
     */
    public static JavaType getOpenOrderMapType() {
        return openOrderMapType;
    }

    public static JavaType getTradeHistoryType() {
        return tradeHistoryType;
    }

    public static JavaType getTradeHistoryListType() {
        return tradeHistoryListType;
    }

    /**
     * Same shape as the open-order map: each key maps to a list of TradeHistory.
     */
    public static JavaType getTradeHistoryMapType() {
        return tradeHistoryMapType;
    }

    public static JavaType getTickerStreamType() { return tickerStreamType; }

    public static JavaType getBinanceDepthStreamType() { return binanceDepthStreamType; }

    public static JavaType getBinanceMarkPriceDataStreamType() { return binanceMarkPriceDataStreamType; }

    public static JavaType getBinancePositionListType() { return binancePositionListType; }

    /**
     * A Gson type, for Gson.fromJson.
     */
    public static Type getBracketHolderType() { return bracketHolderType; }

    public static JavaType getMarketSummaryListType() { return marketSummaryListType; }

    public static JavaType getMarketV3ListType() { return marketV3ListType; }

    /**
     * The bittrex websocket Order type; pandaOrderType further down is a different Order class.
     */
    public static JavaType getBittrexOrderType() { return bittrexOrderType; }

    public static JavaType getBittrexOrderListType() { return bittrexOrderListType; }

    public static JavaType getBittrexChartDataListType() { return bittrexChartDataListType; }

    public static JavaType getBittrexMarketOrderResultType() { return bittrexMarketOrderResultType; }

    public static JavaType getBittrexBalanceListType() { return bittrexBalanceListType; }

    public static JavaType getBybitOrderType() { return bybitOrderType; }

    public static JavaType getBybitOrderListType() { return bybitOrderListType; }

    public static JavaType getBybitTradeHistoryListType() { return bybitTradeHistoryListType; }

    public static JavaType getBybitClosedHistoryListType() { return bybitClosedHistoryListType; }

    /**
     * The element is the bitpanda Instrument class, imported by name at the top.
     */
    public static JavaType getPandaInstrumentListType() { return pandaInstrumentListType; }

    public static JavaType getPandaOrderBookType() { return pandaOrderBookType; }

    public static JavaType getPandaKlineDataListType() { return pandaKlineDataListType; }

    public static JavaType getPandaBalanceType() { return pandaBalanceType; }

    public static JavaType getPandaOrderDataType() { return pandaOrderDataType; }

    public static JavaType getPandaTradeDataType() { return pandaTradeDataType; }

    public static JavaType getPandaOrderDataItemType() { return pandaOrderDataItemType; }

    /**
     * Built from the fully qualified bitpanda Order class, not the bittrex one behind
     * getBittrexOrderType.
     */
    public static JavaType getPandaOrderType() { return pandaOrderType; }

    /**
     * Elements are CoinbaseProducts, decoded by mapper with only the ZonedDateTime deserializer
     * added.
     */
    public static JavaType getCoinbaseProductListType() { return coinbaseProductListType; }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" string; any other layout throws DateTimeParseException.
     */
    public static class MyDateDeserializer extends JsonDeserializer<LocalDateTime> {

        /**
         * For example, "2019-01-02 03:04:05" gives 2019-01-02T03:04:05 with no zone attached,
         * while "2019-01-02T03:04:05" throws because the pattern wants a space.
         */
        @Override
        public LocalDateTime deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            String date = jp.getValueAsString();
            // formatter is a shared static instance; DateTimeFormatter is immutable, so concurrent
            // parses can use it.
            return LocalDateTime.parse(date, formatter);
        }
    }

    /**
     * Reads one candle from a JSON array instead of an object.
     */
    public static class CustomChartDataDeserializer extends StdDeserializer<ChartData> {

        /**
         * No-arg constructor, so Jackson or a module can create it without arguments.
         */
        public CustomChartDataDeserializer() {
            super(chartDataType);
        }


        /**
         * Registered only on chartMapper in init, so reads through mapper never reach this method.
         */
        @Override
        public ChartData deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole array is read into a tree so elements can be taken by index. Index 0 must
            // be a JSON number of milliseconds; a quoted value reads as 0. It is divided by 1000
            // with truncation, e.g. 1395317700999 becomes 1395317700. Indexes 1 to 4 fill open,
            // high, low and close. Index 7 is stored as volume and index 5 as quoteVolume. asText
            // lets quoted and bare prices both parse. An array shorter than eight elements throws
            // NullPointerException. stream is always "".
            JsonNode node = p.getCodec().readTree(p);

            // array layout: [openTime(ms), open, high, low, close, volume, ..., quoteVolume at index 7]
            return new ChartData(node.get(0).longValue() / 1000,
                    Double.valueOf(node.get(2).asText()),
                    Double.valueOf(node.get(3).asText()),
                    Double.valueOf(node.get(1).asText()),
                    Double.valueOf(node.get(4).asText()),
                    Double.valueOf(node.get(7).asText()),
                    Double.valueOf(node.get(5).asText()),
                    "");
        }
    }

    /**
     * Reads one order book level from a [rate, quantity] array, e.g. ["0.00001234", "150"]. Quoted
     * values go into BigDecimal with their digits unchanged. Elements after index 1 are ignored,
     * and a shorter array throws NullPointerException.
     */
    public static class CustomOrderBookDeserializer extends StdDeserializer<OrderBookItem> {

        /**
         * No-arg constructor; init does not register this class, so it takes effect only where
         * some other code attaches it.
         */
        public CustomOrderBookDeserializer() {
            super(orderbookItemType);
        }

        /**
         * readTree consumes the whole array, leaving the parser after its closing bracket for the
         * next value.
         */
        @Override
        public OrderBookItem deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.getCodec().readTree(p);
            // asText handles both forms, but a bare number has already been read into a number
            // node, so its text is that node's rendering, e.g. 0.00001 becomes "1.0E-5".
            String rate = node.get(0).asText();
            String quantity = node.get(1).asText();
            // BigDecimal keeps the text's scale, e.g. "150.00" has scale 2, so equals against 150
            // is false while compareTo returns 0.
            return new OrderBookItem(new BigDecimal(rate), new BigDecimal(quantity));
        }
    }
}
