/*
 * Decodes the protobuf data file into DataPoints. The adapter decodes the whole stream as one
 * DataPointsProto message, and each ProtoPoint becomes a point in message order. Its date is taken
 * directly as epoch milliseconds, so no date text is parsed and no time zone is applied.
 */
package com.nornetec.haka.datamanipulation.reader;

import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.nornetec.haka.datamanipulation.model.DataPointsProto;
import com.nornetec.haka.datamanipulation.model.Source;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads data_proto.bin: one DataPointsProto message whose points hold the date in epoch
 * milliseconds.
 */
public class ProtobufDataReader extends BaseDataReader {

	public ProtobufDataReader(BaseWorkloadActivity activity) {
		super(activity, Source.PROTO, "data_proto.bin", "PCMA_DATA_MANIPULATION_READ_PROTO");
	}

	@Override
	protected List<DataPoint> read(InputStream in) throws Exception {
		List<DataPoint> points = new ArrayList<>();
		for (DataPointsProto.ProtoPoint point : DataPointsProto.ADAPTER.decode(in).protoPoint) {
			points.add(new DataPoint(new Date(point.date), point.value));
		}
		return points;
	}
}
