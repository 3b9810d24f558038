/*
 * Describes a business object by name, display name and two lists of field definitions, and
 * converts it to and from an IData document. setIData parses both lists into BusinessParams
 * objects. It then marks every base field whose name matches a custom one and copies the custom
 * wrapperType onto it. getIData writes both lists back, so the base list carries those merged
 * values.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class BusinessObject
{

    private String boName;

    private String boDisplayName;

    private BusinessParams[] businessParams;

    private BusinessParams[] customBusinessParams;

    public void setIData(IData pipeline) throws ValidationException
    {
        IDataMap map = new IDataMap(pipeline);

        this.boName = ValidationsUtil.getString(map, "boName", "boName");

        this.boDisplayName = ValidationsUtil.getString(map, "boDisplayName", "boDisplayName");

        // Read with no default, unlike the custom list; each document becomes a BusinessParams
        // through getBusinessParamsArray.
        businessParams = this.getBusinessParamsArray(
                (IData[]) ValidationsUtil.getObject(map, "businessParams", "businessParams", IData[].class));

        // Unlike businessParams, customBusinessParams is optional: an absent list leaves it null.
        customBusinessParams = this.getBusinessParamsArray(
                (IData[]) ValidationsUtil.getObject(map, "customBusinessParams", "customBusinessParams", IData[].class,
                        null));

        // The merge runs only when both lists are non-null and non-empty; otherwise the base
        // params keep the isCustom and wrapperType values they were read with.
        if (customBusinessParams != null && customBusinessParams.length > 0 && businessParams != null
                && businessParams.length > 0)
        {
            // Every custom param is compared with every base param, so the work is the product of
            // the two lengths, and each custom fieldName must be non-null because equals is called
            // on it. Example: base [Id, Amount] and custom [Amount with wrapperType W] mark only
            // Amount as custom and give it wrapperType W. If two custom entries share a name, the
            // later one's wrapperType wins.
            for (BusinessParams customBusinessParam : customBusinessParams)
            {
                for (BusinessParams businessParam : businessParams)
                {
                    if (customBusinessParam.getFieldName().equals(businessParam.getFieldName()))
                    {
                        // This only ever sets true, so a base param that was read as custom stays
                        // custom.
                        businessParam.setCustom(true);
                        businessParam.setWrapperType(customBusinessParam.getWrapperType());
                    }
                }
            }

        }

    }

    public IData getIData()
    {
        IDataMap map = new IDataMap();

        Util.mapPut(map, "boName", this.boName);

        Util.mapPut(map, "boDisplayName", this.boDisplayName);

        Util.mapPut(map, "businessParams", this.getBusinessParamsIData(this.businessParams));

        Util.mapPut(map, "customBusinessParams", this.getBusinessParamsIData(this.customBusinessParams));

        return map.getIData();
    }

    public String getBoName()
    {
        return boName;
    }

    public void setBoName(String boName)
    {
        this.boName = boName;
    }

    public String getBoDisplayName()
    {
        return boDisplayName;
    }

    public void setBoDisplayName(String boDisplayName)
    {
        this.boDisplayName = boDisplayName;
    }

    public BusinessParams[] getBusinessParamsArray(IData[] inputArray) throws ValidationException
    {

        if (inputArray != null)
        {
            int len = inputArray.length;
            BusinessParams[] businessParamsArray = new BusinessParams[len];

            for (int i = 0; i < len; i++)
            {
                businessParamsArray[i] = new BusinessParams();
                businessParamsArray[i].setIData(inputArray[i]);
            }
            return businessParamsArray;
        }
        else
            return null;
    }

    public IData[] getBusinessParamsIData(BusinessParams[] inputArray)
    {

        if (inputArray != null)
        {
            int len = inputArray.length;
            IData[] businessParamsArray = new IData[len];

            for (int i = 0; i < len; i++)
            {
                businessParamsArray[i] = inputArray[i].getIData();
            }
            return businessParamsArray;
        }
        else
            return null;
    }

    public BusinessParams[] getBusinessParams()
    {
        return businessParams;
    }

    public void setBusinessParams(BusinessParams[] businessParams)
    {
        this.businessParams = businessParams;
    }

    public BusinessParams[] getCustomBusinessParams()
    {
        return customBusinessParams;
    }

    public void setCustomBusinessParams(BusinessParams[] customBusinessParams)
    {
        this.customBusinessParams = customBusinessParams;
    }
}
