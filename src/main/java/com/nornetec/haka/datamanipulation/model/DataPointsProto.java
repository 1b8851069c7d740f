/*
 * Wire protobuf message for a batch of time-stamped values: DataPointsProto carries a repeated
 * list of ProtoPoint entries, each with an int64 date at tag 1 and a double value at tag 2. Each
 * class's static ADAPTER turns instances into bytes and back. Decoding fills a mutable Builder
 * field by field, then calls build to produce the message. Tags the adapters don't recognise are
 * kept as unknown fields, so they survive a decode and re-encode round trip and also take part in
 * equals and hashCode.
 */
package com.nornetec.haka.datamanipulation.model;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class DataPointsProto extends Message<DataPointsProto, DataPointsProto.Builder> {
  public static final ProtoAdapter<DataPointsProto> ADAPTER = new ProtoAdapter_DataPointsProto();

  private static final long serialVersionUID = 0L;

  @WireField(
      tag = 1,
      adapter = "com.nornetec.haka.datamanipulation.model.DataPointsProto$ProtoPoint#ADAPTER",
      label = WireField.Label.REPEATED
  )
  public final List<ProtoPoint> protoPoint;

  public DataPointsProto(List<ProtoPoint> protoPoint) {
    this(protoPoint, ByteString.EMPTY);
  }

  public DataPointsProto(List<ProtoPoint> protoPoint, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // The list is stored through Internal.immutableCopyOf, so the message holds its own read-only
    // list instead of the caller's.
    this.protoPoint = Internal.immutableCopyOf("protoPoint", protoPoint);
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    // The builder gets a mutable copy, so edits made through it leave this message unchanged.
    builder.protoPoint = Internal.copyOf("protoPoint", protoPoint);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof DataPointsProto)) return false;
    DataPointsProto o = (DataPointsProto) other;
    // Unknown fields count toward equality, so two messages with the same points but different
    // unrecognised data are not equal.
    return Internal.equals(unknownFields(), o.unknownFields())
        && Internal.equals(protoPoint, o.protoPoint);
  }

  @Override
  public int hashCode() {
    // The result is cached in the inherited hashCode field, with 0 meaning not yet computed; a
    // hash that really comes out as 0 is recomputed on every call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + (protoPoint != null ? protoPoint.hashCode() : 1);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (protoPoint != null) builder.append(", protoPoint=").append(protoPoint);
    // The text starts with the separator ", ", and replacing those two characters with the class
    // name gives e.g. DataPointsProto{protoPoint=[ProtoPoint{date=5, value=1.5}]}; an empty
    // builder gives DataPointsProto{}.
    return builder.replace(0, 2, "DataPointsProto{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<DataPointsProto, Builder> {
    public List<ProtoPoint> protoPoint;

    public Builder() {
      protoPoint = Internal.newMutableList();
    }

    /**
     * Elements are checked for nulls, but the list itself is kept as given; only build copies it,
     * so changes made to it before build still show up.
     */
    public Builder protoPoint(List<ProtoPoint> protoPoint) {
      Internal.checkElementsNotNull(protoPoint);
      this.protoPoint = protoPoint;
      return this;
    }

    @Override
    public DataPointsProto build() {
      return new DataPointsProto(protoPoint, buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_DataPointsProto extends ProtoAdapter<DataPointsProto> {
    ProtoAdapter_DataPointsProto() {
      super(FieldEncoding.LENGTH_DELIMITED, DataPointsProto.class);
    }

    @Override
    public int encodedSize(DataPointsProto value) {
      // Must agree with encode: the tagged size of the repeated field plus the raw bytes of the
      // unknown fields that encode appends.
      return ProtoPoint.ADAPTER.asRepeated().encodedSizeWithTag(1, value.protoPoint)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, DataPointsProto value) throws IOException {
      if (value.protoPoint != null) ProtoPoint.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.protoPoint);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public DataPointsProto decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of this message's bytes, and beginMessage and endMessage
      // must bracket the loop with the same token.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each tag 1 record appends one point, so points come out in wire order.
          case 1: builder.protoPoint.add(ProtoPoint.ADAPTER.decode(reader)); break;
          default: {
            // An unrecognised tag is read with its own wire encoding and stored as an unknown
            // field, so re-encoding writes it back.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public DataPointsProto redact(DataPointsProto value) {
      Builder builder = value.newBuilder();
      // Each point is redacted with its own adapter, which drops that point's unknown fields; the
      // outer unknown fields are dropped next.
      Internal.redactElements(builder.protoPoint, ProtoPoint.ADAPTER);
      builder.clearUnknownFields();
      return builder.build();
    }
  }

  public static final class ProtoPoint extends Message<ProtoPoint, ProtoPoint.Builder> {
    public static final ProtoAdapter<ProtoPoint> ADAPTER = new ProtoAdapter_ProtoPoint();

    private static final long serialVersionUID = 0L;

    /**
     * The builder and decoder never apply these defaults, so a field missing from the input stays
     * null.
     */
    public static final Long DEFAULT_DATE = 0L;

    public static final Double DEFAULT_VALUE = 0D;

    @WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#INT64"
    )
    public final Long date;

    @WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#DOUBLE"
    )
    public final Double value;

    public ProtoPoint(Long date, Double value) {
      this(date, value, ByteString.EMPTY);
    }

    public ProtoPoint(Long date, Double value, ByteString unknownFields) {
      super(ADAPTER, unknownFields);
      this.date = date;
      this.value = value;
    }

    @Override
    public Builder newBuilder() {
      Builder builder = new Builder();
      builder.date = date;
      builder.value = value;
      builder.addUnknownFields(unknownFields());
      return builder;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof ProtoPoint)) return false;
      ProtoPoint o = (ProtoPoint) other;
      return Internal.equals(unknownFields(), o.unknownFields())
          && Internal.equals(date, o.date)
          && Internal.equals(value, o.value);
    }

    @Override
    public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = unknownFields().hashCode();
        // A null field adds 0 here, whereas the outer class adds 1 for a null list.
        result = result * 37 + (date != null ? date.hashCode() : 0);
        result = result * 37 + (value != null ? value.hashCode() : 0);
        hashCode = result;
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      if (date != null) builder.append(", date=").append(date);
      if (value != null) builder.append(", value=").append(value);
      return builder.replace(0, 2, "ProtoPoint{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<ProtoPoint, Builder> {
      public Long date;

      public Double value;

      public Builder() {
      }

      public Builder date(Long date) {
        this.date = date;
        return this;
      }

      public Builder value(Double value) {
        this.value = value;
        return this;
      }

      @Override
      public ProtoPoint build() {
        return new ProtoPoint(date, value, buildUnknownFields());
      }
    }

    private static final class ProtoAdapter_ProtoPoint extends ProtoAdapter<ProtoPoint> {
      ProtoAdapter_ProtoPoint() {
        super(FieldEncoding.LENGTH_DELIMITED, ProtoPoint.class);
      }

      @Override
      public int encodedSize(ProtoPoint value) {
        // A null field adds no bytes, matching encode; e.g. date 1 and value 2.0 cost 1 key byte
        // plus 1 varint byte, then 1 key byte plus 8 bytes, for 11 bytes plus any unknown bytes.
        return (value.date != null ? ProtoAdapter.INT64.encodedSizeWithTag(1, value.date) : 0)
            + (value.value != null ? ProtoAdapter.DOUBLE.encodedSizeWithTag(2, value.value) : 0)
            + value.unknownFields().size();
      }

      @Override
      public void encode(ProtoWriter writer, ProtoPoint value) throws IOException {
        if (value.date != null) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.date);
        if (value.value != null) ProtoAdapter.DOUBLE.encodeWithTag(writer, 2, value.value);
        writer.writeBytes(value.unknownFields());
      }

      @Override
      public ProtoPoint decode(ProtoReader reader) throws IOException {
        Builder builder = new Builder();
        long token = reader.beginMessage();
        for (int tag; (tag = reader.nextTag()) != -1;) {
          switch (tag) {
            // If a tag appears more than once, the later value replaces the earlier one.
            case 1: builder.date(ProtoAdapter.INT64.decode(reader)); break;
            case 2: builder.value(ProtoAdapter.DOUBLE.decode(reader)); break;
            default: {
              FieldEncoding fieldEncoding = reader.peekFieldEncoding();
              Object value = fieldEncoding.rawProtoAdapter().decode(reader);
              builder.addUnknownField(tag, fieldEncoding, value);
            }
          }
        }
        reader.endMessage(token);
        return builder.build();
      }

      @Override
      public ProtoPoint redact(ProtoPoint value) {
        Builder builder = value.newBuilder();
        // Only unknown fields are removed; date and value are kept as they are.
        builder.clearUnknownFields();
        return builder.build();
      }
    }
  }
}
