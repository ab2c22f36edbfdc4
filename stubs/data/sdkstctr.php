<stct flag="127" fasterflag="7"/>
