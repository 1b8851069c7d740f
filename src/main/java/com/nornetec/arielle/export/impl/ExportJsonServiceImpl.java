/*
 * Builds the JSON export model for one benchmark result package. Hardware sections come from the
 * system-info model, and the header, overall score, name, description, filtered per-pass scores,
 * result details, settings and OpenCL device rows come from the run state. ExportParameters
 * decides which result levels and which tests feed the score map, and whether custom workload
 * results are added. The hardware sections are filled only when system info is present; everything
 * from the header on runs in either case. The private helpers turn memory modules, core thread
 * counts and accelerated workload sets into display strings for the main method.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.ApplicationInfo;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.PassResultTypeKeyImpl;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.si.CoreXmlModel;
import com.nornetec.arielle.model.si.CpuIdInfoXmlModel;
import com.nornetec.arielle.model.si.CpuIdMotherboardXmlModel;
import com.nornetec.arielle.model.si.CpuIdProcessorXmlModel;
import com.nornetec.arielle.model.si.CpuIdSpdModuleXmlModel;
import com.nornetec.arielle.model.si.GpuXmlModel;
import com.nornetec.arielle.model.si.GpuzInfoXmlModel;
import com.nornetec.arielle.model.si.OperatingSystemInfoXmlModel;
import com.nornetec.arielle.model.si.SystemInfoXmlModel;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.internal.ResultValueFormatter;
import com.nornetec.arielle.model.types.internal.SimpleDecimalFormatter;
import com.nornetec.arielle.model.types.internal.Unit;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.util.DateUtils;
import com.nornetec.arielle.util.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportJsonServiceImpl implements ExportJsonService {

	private static final Logger log = LoggerFactory
			.getLogger(ExportJsonServiceImpl.class);

	@Override
	public ExportJsonModel createExportJsonModel(
			ResultPackageAsModels resultPackage, ExportParameters config) {

		SystemInfoXmlModel sysInfo = resultPackage.getSystemInfoModel();
		BenchmarkRunState runState = resultPackage.getBenchmarkRunState();

		// The model object itself serves as the builder: each setter fills one section, and the
		// same object is returned at the end.
		ExportJsonModelImpl builder = new ExportJsonModelImpl();

		if (sysInfo != null) {

			GpuzInfoXmlModel gpuzInfo = sysInfo.getGpuZInfo();
			// The first GPU is treated as the primary card; it supplies the title, the gpu field
			// and the gpu info rows, and it is left out of the secondary list below.
			GpuXmlModel primaryGpu = gpuzInfo.getFirstGpu();
			String vendor = primaryGpu.getCardName();

			CpuIdInfoXmlModel cpuIdInfo = sysInfo.getCpuIdInfo();
			CpuIdProcessorXmlModel processor = cpuIdInfo.getSingleProcessors();
			String processorSpecification = processor
					.getProcessorSpecification();

			CpuIdMotherboardXmlModel motherboard = cpuIdInfo.getMotherboard();
			// Vendor and model are joined by one space, e.g. "V" and "M" give "V M"; with card "G"
			// and processor "P" the title becomes "G video card benchmark result - P,V M".
			String mainboard = motherboard.getMainboardVendor() + " "
					+ motherboard.getMainboardModel();

			// build fields

			builder.setTitle(vendor + " video card benchmark result - "
					+ processorSpecification + "," + mainboard);

			builder.setSourceId(resultPackage.getSourceId());

			builder.setGpu(vendor);

			builder.setCpu(processorSpecification);

			// Values with units get their suffix appended as text, e.g. a memory size of 2048
			// becomes "2048 MB" and a clock of 1000 becomes "1000 MHz"; the same six rows are
			// built again for each secondary card.
			ImmutableList.Builder<NameValueJson> gpuInfoBuilder = ImmutableList.builder();
			gpuInfoBuilder.add(new NameValueJson("Graphics Card", vendor));
			gpuInfoBuilder.add(new NameValueJson("Vendor", primaryGpu
					.getVendorName()));
			gpuInfoBuilder
					.add(new NameValueJson("Dedicated Graphics Memory",
							primaryGpu.getMemSize() + " MB"));
			gpuInfoBuilder.add(new NameValueJson("Core Clock", primaryGpu
					.getClockGpu() + " MHz"));
			gpuInfoBuilder.add(new NameValueJson("Memory Bus Clock",
					primaryGpu.getClockMem() + " MHz"));
			gpuInfoBuilder.add(new NameValueJson("Driver Version", primaryGpu
					.getDriverVer()));
			builder.setGpuInfo(gpuInfoBuilder.build());

			ImmutableList.Builder<NameValueObjectJson> secondayGpuInfos = ImmutableList.builder();

			// Numbering starts at 1 and advances only for non-primary cards, so with three GPUs
			// where the first is primary, the other two are labelled "#1" and "#2".
			int gpuCounter = 1;
			for (GpuXmlModel gpu : gpuzInfo.getGpus()) {
				// Reference comparison against the object returned by getFirstGpu is what skips
				// the primary card.
				if (primaryGpu != gpu) {
					ImmutableList.Builder<NameValueJson> secondayGpuInfo = ImmutableList
							.<NameValueJson> builder();
					secondayGpuInfo.add(new NameValueJson("Graphics Card", gpu
							.getCardName()));
					secondayGpuInfo.add(new NameValueJson("Vendor", gpu
							.getVendorName()));
					secondayGpuInfo.add(new NameValueJson(
							"Dedicated Graphics Memory", gpu.getMemSize()
									+ " MB"));
					secondayGpuInfo.add(new NameValueJson("Core Clock", gpu
							.getClockGpu() + " MHz"));
					secondayGpuInfo.add(new NameValueJson("Memory Bus Clock",
							gpu.getClockMem() + " MHz"));
					secondayGpuInfo.add(new NameValueJson("Driver Version", gpu
							.getDriverVer()));
					secondayGpuInfos.add(new NameValueObjectJson("#"
							+ (gpuCounter++), secondayGpuInfo.build()));
				}
			}

			builder.setSecondaryGpus(secondayGpuInfos.build());

			ImmutableList.Builder<NameValueJson> cpuInfo = ImmutableList.builder();
			cpuInfo.add(new NameValueJson("Processor", processorSpecification));
			cpuInfo.add(new NameValueJson("Reported Stock Core Clock",
					processor.getStockClockFrequency() + " MHz"));

			// The physical count is the number of processor entries, while the logical count sums
			// per-core thread counts; e.g. one processor with four cores of two threads each gives
			// "1 / 8".
			int processors = cpuIdInfo.getProcessors().size();
			String cores = countLogicalProcessors(cpuIdInfo);

			cpuInfo.add(new NameValueJson("Physical / Logical processors",
					processors + " / " + cores));

			cpuInfo.add(new NameValueJson("# of cores",
					processor.getCoreCount()));
			cpuInfo.add(new NameValueJson("Package", processor
					.getProcessorPackage()));

			builder.setCpuInfo(cpuInfo.build());

			ImmutableList.Builder<NameValueJson> generalInfoBuilder = ImmutableList.builder();
			OperatingSystemInfoXmlModel osInfo = sysInfo
					.getOperatingSystemInfo();

			generalInfoBuilder.add(new NameValueJson("Operating System", osInfo
					.getName()
					+ " "
					+ osInfo.getWindowsEnvironment()));
			generalInfoBuilder.add(new NameValueJson("Motherboard", mainboard));
			generalInfoBuilder.add(new NameValueJson("Memory",
					countSystemTotalMemory(cpuIdInfo)));
			generalInfoBuilder.add(new NameValueJson("System Drive Model",
					sysInfo.getSystemDrive().getName()));

			builder.setGeneralInfo(generalInfoBuilder.build());

		}

		// Header, score, test version and OpenCL rows all key off the first explicitly selected
		// test item.
		TestAndPresetType testAndPresetType = runState
				.findFirstExplicitBenchmarkTestInfoitem()
				.getTestAndPresetType();
		String preset = testAndPresetType.getPreset().getSensibleNameOrEmpty();

		// The preset name is appended after a space only when it is non-empty, e.g. test "T" with
		// preset "P" gives "T P", and with no preset just "T".
		String header = testAndPresetType.getBenchmarkTestFamily()
				.getTestName()
				+ (StringUtils.isNotEmpty(preset) ? " "
						+ testAndPresetType.getPreset()
								.getSensibleNameOrEmpty() : "");

		builder.setHeader(header);

		// The headline score is the overall-level single score for that test family and preset.
		builder.setScore(runState.getResult(ResultType.getSingleScore(
				testAndPresetType.getBenchmarkTestFamily(),
				testAndPresetType.getPreset(), ResultLevelType.OVERALL)));

		ApplicationInfo appinfo = runState.getApplicationInfo();

		InfoItem infoItem = appinfo.getInfoItem(InfoItemType.USERSETTING_NAME);

		// A missing user-setting item yields an empty string rather than null.
		builder.setName(infoItem != null ? infoItem.getValue() : "");

		infoItem = appinfo.getInfoItem(InfoItemType.USERSETTING_DESCRIPTION);

		builder.setDescription(infoItem != null ? infoItem.getValue() : "");

		// get export entries.

		ImmutableMap.Builder scoreBuilder = ImmutableMap.builder();

		// Collects the result types allowed into the score map; the set builder collapses
		// duplicates when several items share result types.
		ImmutableSet.Builder<ResultType> scoreFilterBuilder = ImmutableSet.builder();

		for (BenchmarkTestInfoItem infoItemRun : runState
				.getBenchmarkTestInfoItems()) {

			boolean resultNotExplicitelySelected = !infoItemRun
					.isExplicitlySelectedToRun();

			// The double negation means an item passes when the configuration does not restrict to
			// explicit selections, or when the item was explicitly selected.
			if (!config.isAcceptOnlyExplicitlySelected()
					|| !resultNotExplicitelySelected) {
				for (ResultType resultType : ResultType
						.getByTestAndPreset(infoItemRun.getTestAndPresetKey())) {
					// Within a passing item, only result types whose score level is in the
					// configured level set are accepted.
					boolean success = config.getLevelTypes().contains(
							resultType.getScoreLevel());
					if (success) {
						scoreFilterBuilder.add(resultType);
					}
				}
			}
		}

		ImmutableSet<ResultType> acceptedResults = scoreFilterBuilder.build();

		// Pass indices run from -1 through runCount inclusive; each index is used to fetch typed
		// scores and custom workload results, and it becomes part of every map key.
		for (int passIndex = -1; passIndex <= runState.getRunCount(); passIndex++) {

			for (Map.Entry<ResultType, Score> entry : runState.getScoresForPassIndex(
					passIndex).entrySet()) {

				ResultType resultType = entry.getKey();

				// only result types accepted by the filter above are exported
				if (acceptedResults.contains(resultType)) {
					ResultValueFormatter formatter = resultType
							.getFormatter();

					// Typed scores use their own formatter, and the number and the unit are stored
					// separately in NameValueUnitJson.
					String formattedValue = formatter
							.formatForUiWithoutSuffixUnit(entry.getValue()
									.getValue());
					String suffixUnit = formatter.getSuffixEnglishUnit();

					// Guava's ImmutableMap builder rejects duplicate keys at build time, so each
					// pass and result type pair, and each pass and custom result name pair below,
					// must be put only once.
					scoreBuilder.put(
							new PassResultTypeKeyImpl(passIndex, resultType),
							new NameValueUnitJson(resultType.getUiName(),
									formattedValue, suffixUnit));

				}
			}

			if (config.isUnknownScoresIncluded()) {
				for (Workload key : runState.getAllWorkloads()) {

					// Custom results have no result type, so they get a fixed unitless formatter,
					// carry their own unit string and are keyed by pass index and result name.
					for (Score entry : key.findCustomResults(passIndex)) {
						SimpleDecimalFormatter formatter = new SimpleDecimalFormatter(
								Unit.UNITLESS, 5);

						String formattedValue = formatter
								.formatForUiWithoutSuffixUnit(entry.getValue());
						String suffixUnit = entry.getUnit();

						scoreBuilder.put(
								new UntypedPassResultTypeKeyImpl(passIndex,
										entry.getName()),
								new NameValueUnitJson(entry.getName(),
										formattedValue, suffixUnit));

					}
				}
			}

		}

		builder.setScores(scoreBuilder.build());

		ImmutableList.Builder<NameValueJson> resultDetailsBuilder = ImmutableList.builder();

		// The SystemInfo version row is added only when system info exists and reports itself
		// valid.
		if (sysInfo != null && sysInfo.isValid()) {
			resultDetailsBuilder.add(new NameValueJson("SystemInfo Version",
					sysInfo.getVersion().toString()));
		}

		resultDetailsBuilder.add(new NameValueJson("UI Version", appinfo
				.getInfoItem(InfoItemType.APPLICATION_VERSION).getValue()));

		// The test version is read from the info item for the same test and preset used by the
		// header.
		resultDetailsBuilder.add(new NameValueJson("Test Version", runState
				.getBenchmarkTestInfoItem(testAndPresetType)
				.getBenchmarkTestVersion().getVersion().toString()));
		infoItem = appinfo.getInfoItem(InfoItemType.BENCHMARK_FINISH_TIME);
		// A missing finish time leaves the Date row empty; otherwise the stored value is parsed
		// with Joda's DateTime.parse and formatted with the English locale.
		if (infoItem == null) {
			resultDetailsBuilder.add(new NameValueJson("Date", ""));
		} else {
			resultDetailsBuilder.add(new NameValueJson("Date", DateUtils
					.nornetecDateFormat(DateTime.parse(infoItem.getValue()),
							Locale.ENGLISH)));
		}

		// The run id falls back to the result id; the chosen value fills both the Id row and the
		// benchmarkRunId field.
		infoItem = appinfo.getInfoItem(InfoItemType.BENCHMARK_RUN_ID);
		if (infoItem == null) {
			infoItem = appinfo.getInfoItem(InfoItemType.RESULT_ID);
		}
		resultDetailsBuilder
				.add(new NameValueJson("Id", infoItem.getValue()));

		builder.setBenchmarkRunId(infoItem.getValue());

		builder.setResultDetails(resultDetailsBuilder.build());

		ImmutableList.Builder<NameValueJson> settings = ImmutableList.builder();
		// The settings section holds a single Yes/No row.
		settings.add(new NameValueJson("Default settings used", runState
				.isDefaultSettings() ? "Yes" : "No"));
		builder.setSettings(settings.build());

		builder.setOpenCLs(getOpenClDevicesForTests(runState));

		return builder;
	}

	/**
	 * Sums the module sizes across the SPD modules, parsing each as an int, e.g. two modules of
	 * "4096" give "8192 MB" and no modules give "0 MB"; a non-numeric size makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private static String countSystemTotalMemory(CpuIdInfoXmlModel cpuIdInfo) {
		int total = 0;
		for (CpuIdSpdModuleXmlModel module : cpuIdInfo.getSpdInfo()
				.getSpdModules()) {
			int modSize = Integer.parseInt(module.getModuleSize());
			total += modSize;
		}
		return String.valueOf(total) + " MB";
	}

	/**
	 * Sums thread counts over every core of every processor, skipping empty values and trimming
	 * before parsing, so " 2 " counts as 2.
	 */
	private static String countLogicalProcessors(CpuIdInfoXmlModel cpuIdInfo) {
		// count total
		int total = 0;
		for (CpuIdProcessorXmlModel processor : cpuIdInfo.getProcessors()) {
			for (CoreXmlModel core : processor.getCores()) {
				String turbo = core.getThreadCount();
				if (StringUtils.isNotEmpty(turbo)) {
					total += Integer.parseInt(turbo.trim());
				}
			}
		}
		return String.valueOf(total);
	}

	/**
	 * Returns an empty list unless the first explicit item's preset is ACCELERATED. In that case,
	 * each workload set with a non-empty device name adds a row named by the set's UI name plus
	 * the header suffix, e.g. "<name> OpenCL 1.2 Device".
	 */
	private static List<NameValueJson> getOpenClDevicesForTests(
			final BenchmarkRunState bmRunState) {
		TestAndPresetType testAndPresetType = bmRunState
				.findFirstExplicitBenchmarkTestInfoitem()
				.getTestAndPresetType();

		ImmutableList.Builder<NameValueJson> builder = ImmutableList.builder();

		if (Preset.ACCELERATED == testAndPresetType.getPreset()) {
			for (WorkloadSet workloadSet : bmRunState.getSets()) {

				String[] testDeviceAndHeader = getTestDeviceAndHeader(
						workloadSet.getType(), bmRunState);
				if (StringUtils.isNotEmpty(testDeviceAndHeader[0])) {
					builder.add(new NameValueJson(workloadSet.getType()
							.getUiName() + testDeviceAndHeader[1],
							testDeviceAndHeader[0]));
				}
			}
		}

		return builder.build();
	}

	/**
	 * Returns a two-element array with the device name first and the header suffix second; set
	 * types without a matching branch leave both elements null.
	 */
	private static String[] getTestDeviceAndHeader(
			WorkloadSetType workloadSetType, final BenchmarkRunState bmRunState) {
		String value = null;
		String header = null;

		ApplicationInfo appInfo = bmRunState.getApplicationInfo();
		// Each branch reads the info item that holds the device name for that workload set; both
		// advanced photo editing sets read the same video editing item.
		try {
			if (WorkloadSetTypeEnum.PCM85_LIBRE_OFFICE_CALC_ACCELERATED == workloadSetType) {
				value = appInfo
						.getInfoItem(
								InfoItemType.LIBREOFFICE_CALC_OPENCL_11_DEVICE_NAME)
						.getValue();
				header = " OpenCL 1.1 Device";
			} else if (WorkloadSetTypeEnum.PCM85_VIDEO_CHAT_ACCELERATED == workloadSetType) {
				value = appInfo.getInfoItem(
						InfoItemType.VIDEOCHAT2_OPENCL_11_DEVICE_NAME)
						.getValue();
				header = " OpenCL 1.1 Device";
			} else if (WorkloadSetTypeEnum.PCM85_VIDEO_GROUP_CHAT_ACCELERATED == workloadSetType) {
				value = appInfo.getInfoItem(
						InfoItemType.VIDEOGROUPCHAT2_OPENCL_11_DEVICE_NAME)
						.getValue();
				header = " OpenCL 1.1 Device";
			} else if (WorkloadSetTypeEnum.PCM85_VIDEO_EDITING4K1_ACCELERATED == workloadSetType) {
				value = appInfo.getInfoItem(
						InfoItemType.VIDEOEDITING4K1_OPENCL_12_DEVICE)
						.getValue();
				header = " OpenCL 1.2 Device";
			} else if (WorkloadSetTypeEnum.PCM85_VIDEO_EDITING4K2_ACCELERATED == workloadSetType) {
				value = appInfo.getInfoItem(
						InfoItemType.VIDEOEDITING4K2_OPENCL_12_DEVICE)
						.getValue();
				header = " OpenCL 1.2 Device";
			} else if (WorkloadSetTypeEnum.PCM8_VIDEO_CHAT_ACCELERATED == workloadSetType) {
				value = appInfo.getInfoItem(
						InfoItemType.VIDEOCHAT_OPENCL_11_DEVICE_NAME).getValue();
				header = " OpenCL 1.1 Device";
			} else if (WorkloadSetTypeEnum.PCM8_VIDEO_GROUP_CHAT_ACCELERATED == workloadSetType) {
				value = appInfo.getInfoItem(
						InfoItemType.VIDEOGROUPCHAT_OPENCL_11_DEVICE_NAME)
						.getValue();
				header = " OpenCL 1.1 Device";
			} else if (WorkloadSetTypeEnum.PCM8_BATCH_VIDEO_EDITING2_ACCELERATED == workloadSetType) {
				value = appInfo.getInfoItem(
						InfoItemType.VIDEOEDITING_OPENCL_12_DEVICE_NAME)
						.getValue();
				header = " OpenCL 1.2 Device";
			} else if (WorkloadSetTypeEnum.PCM85_ADVANCED_PHOTO_EDITING1_ACCELERATED == workloadSetType
					|| WorkloadSetTypeEnum.PCM85_ADVANCED_PHOTO_EDITING2_ACCELERATED == workloadSetType) {
				value = appInfo.getInfoItem(
						InfoItemType.VIDEOEDITING_OPENCL_12_DEVICE_NAME)
						.getValue();
				header = " OpenCL 1.2 Device";
			}
		} catch (NullPointerException ie) {
			value = null;
			log.warn("unable to get test and header data", ie);
		}
		// A "Disabled" value is shown as "Not in use", and the header stays unchanged.
		if ("Disabled".equals(value)) {
			value = "Not in use";
		}
		return new String[] { value, header };
	}

}
